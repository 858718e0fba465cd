// Stand-in for the IDE platform.
package com.intellij.openapi.components

annotation class Service

val services = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()

/**
 * Builds any class through its no-argument constructor, unlike the platform, which only returns
 * registered services.
 */
inline fun <reified T : Any> service(): T = services.computeIfAbsent(T::class.java) {
  it.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
} as T
