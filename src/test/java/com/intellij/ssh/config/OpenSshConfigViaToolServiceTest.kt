/*
 * Checks that the OpenSSH config service returns the same parsed config for a host until dispose()
 * clears it, and that a failing ssh executable makes get throw SshConfigParseException.
 */
package com.intellij.ssh.config

import org.junit.Assert.*
import org.junit.Test

class OpenSshConfigViaToolServiceTest {
  @Test
  fun getCachesUntilDisposeAndReportsFailure() {
    val service = OpenSshConfigViaToolService.getInstance()
    val config = service.get("example.org")
    assertEquals(listOf("22"), config.options["port"])
    assertSame(config, service.get("example.org"))
    service.dispose()
    assertNotSame(config, service.get("example.org"))
    // Points the service at the Unix false command, which exits with a nonzero status, so parsing
    // must fail.
    SshConnectionConfigService.getInstance().customOpenSshExecutable = "false"
    // Uses a new host so the cached example.org entry cannot be returned.
    assertThrows(SshConfigParseException::class.java) { service.get("other.org") }
  }
}
