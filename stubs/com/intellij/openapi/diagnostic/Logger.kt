// Stand-in for the IDE platform.
package com.intellij.openapi.diagnostic

import java.util.logging.Level.FINE

class Attachment(val path: String, val content: String)

class Logger(name: String) {
  private val log = java.util.logging.Logger.getLogger(name)
  val isDebugEnabled get() = log.isLoggable(FINE)
  fun debug(message: String) = log.fine(message)
  /**
   * This stub folds attachments into the message text, whereas the platform keeps them as separate
   * attachments.
   */
  fun error(message: String, vararg attachments: Attachment) =
    log.severe(message + attachments.joinToString("") { "\n${it.path}:\n${it.content}" })
}
