// Stand-in for the IDE platform.
package com.intellij.util

object SystemProperties {
  fun getUserHome(): String = System.getProperty("user.home")
}
