/*
 * Runs the given block on the calling thread and returns its result unchanged.
 */
package com.intellij.ssh

fun <T> wrapBlockingSshCall(cancellable: Boolean, block: () -> T): T = block()
