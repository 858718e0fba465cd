// Stand-in for the IDE platform.
package com.intellij.execution.process

object ProcessIOExecutorService {
  val INSTANCE = java.util.concurrent.ForkJoinPool.commonPool()
}
