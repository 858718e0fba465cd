/*
 * Resolves the SSH options for a host by running the OpenSSH client with -G and parsing its output
 * into a map from option name to values. The service puts a short-lived cache keyed by host in
 * front of the run. Its loader reads the custom executable setting, runs the tool, times the run
 * and logs slow runs with the command line and output attached. A non-zero exit is stored in the
 * cached entry and rethrown on each get until that entry expires.
 */
package com.intellij.ssh.config

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ssh.wrapBlockingSshCall
import com.intellij.util.SystemProperties
import java.time.Duration

@Service
class OpenSshConfigViaToolService private constructor() : Disposable {
  /**
   * Entries expire five seconds after loading, so repeated lookups of one host within that window
   * reuse a single tool run, including a failed one.
   */
  private val cache: LoadingCache<String, ToolResult> = Caffeine.newBuilder()
    .executor(ProcessIOExecutorService.INSTANCE)
    .expireAfterWrite(Duration.ofSeconds(5))
    .build(::cacheLoader)

  @Throws(SshConfigParseException::class)
  fun get(host: String): SshConnectionConfig {
    return wrapBlockingSshCall(cancellable = false) {
      // A miss loads synchronously; result rethrows SshConfigParseException when the tool exited
      // non-zero.
      cache[host].result
    }
  }

  override fun dispose() {
    cache.invalidateAll()
  }

  private fun cacheLoader(host: String): ToolResult {
    val start = System.nanoTime()
    // A blank setting becomes null, selecting plain "ssh"; otherwise the trimmed string is one
    // command element and is not split on spaces.
    val result = openSshConfigViaToolImpl(
      configHost = host,
      customOpenSshExecutable = SshConnectionConfigService.getInstance().customOpenSshExecutable.trim()
        .takeIf { it.isNotEmpty() }?.let(::listOf),
      userHome = SystemProperties.getUserHome()
    )

    val elapsed = Duration.ofNanos(System.nanoTime() - start)
    // Runs taking two seconds or more are reported as errors with attachments; faster runs are
    // logged only at debug level.
    if (elapsed >= Duration.ofSeconds(2)) {
      LOG.error("Getting the configuration via OpenSSH took too long: $elapsed",
                Attachment("command_line.txt", result.cmdLine),
                Attachment("stdout.txt", result.rawStdout),
                Attachment("stderr.txt", result.rawStderr))
    }
    else if (LOG.isDebugEnabled) {
      LOG.debug("${result.cmdLine} executed in $elapsed")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(): OpenSshConfigViaToolService = service()
  }
}

private val LOG = Logger(OpenSshConfigViaToolService::class.java.name)

@Service
class SshConnectionConfigService {
  var customOpenSshExecutable = ""

  companion object {
    @JvmStatic
    fun getInstance(): SshConnectionConfigService = service()
  }
}

class SshConfigParseException(message: String) : Exception(message)

data class SshConnectionConfig(val options: Map<String, List<String>>)

/**
 * Raw output is kept beside the parsed outcome so slow-run logging can attach it on both success
 * and failure.
 */
private class ToolResult(val cmdLine: String, val rawStdout: String, val rawStderr: String, val outcome: Result<SshConnectionConfig>) {
  val result get() = outcome.getOrThrow()
}

private fun openSshConfigViaToolImpl(configHost: String, customOpenSshExecutable: List<String>?, userHome: String): ToolResult {
  // For host "myhost" with no custom executable this gives ["ssh", "-G", "myhost"].
  val command = (customOpenSshExecutable ?: listOf("ssh")) + "-G" + configHost
  val cmdLine = command.joinToString(" ")
  val process = ProcessBuilder(command).start()
  val stdout = process.inputStream.bufferedReader().readText()
  val stderr = process.errorStream.bufferedReader().readText()
  val outcome = if (process.waitFor() != 0) Result.failure(SshConfigParseException("$cmdLine: $stderr"))
  else Result.success(SshConnectionConfig(stdout.lines().filter(String::isNotEmpty).groupBy({ it.substringBefore(' ') }) {
    it.substringAfter(' ').replace(Regex("^~/")) { "$userHome/" }
  }))
  return ToolResult(cmdLine, stdout, stderr, outcome)
}
