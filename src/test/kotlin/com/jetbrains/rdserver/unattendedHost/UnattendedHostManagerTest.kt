/*
 * Covers the flag parser and the socket handling of initUnattendedMode: the loopback default, the
 * cached result and the choice of port.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UnattendedHostManagerTest {
  private val loopback = InetAddress.getLoopbackAddress()

  @Test
  fun `reads true, false and numbers as flags, anything else as unset`() {
    val read = listOf("true", "false", "0", "1", "-2", "00", "yes", "TRUE", "", null).map { UnattendedHostManager.toBooleanWithNumerics(it) }
    // Traced: "00" parses as the number 0, so false; "-2" has signum -1, so true; "TRUE" fails the
    // strict parse and is no number, so null; "" gives null.
    assertEquals(listOf(true, false, false, true, true, false, null, null, null, null), read)
  }

  @Test
  fun `listens on loopback once and links to that socket`() {
    val manager = UnattendedHostManager()
    assertNull(manager.remoteDevDirectLink())

    // Port 0 lets the system pick a free port.
    val first = manager.initUnattendedMode(null, FixedPort(0))
    // Port 1 is ignored: the second call returns the cached data without binding again.
    val second = manager.initUnattendedMode(null, FixedPort(1))

    assertSame(first, second)
    assertEquals(loopback.hostAddress, first.address.first)
    // Connecting proves that the socket is listening on the reported port.
    Socket(loopback, first.address.second).close()
    assertEquals("tcp://${loopback.hostAddress}:${first.address.second}", manager.remoteDevDirectLink())
  }

  @Test
  fun `takes the next port of the range when one is busy, and fails when a fixed port is`() {
    // The busy socket holds the first port of the range, so binding falls through to busy+1.
    ServerSocket(0, 1, loopback).use { busy ->
      val data = UnattendedHostManager().initUnattendedMode(loopback, PortSpec(busy.localPort..busy.localPort + 1))
      assertEquals(busy.localPort + 1, data.address.second)

      // A fixed port's only candidate is also the range's last, so its BindException is rethrown.
      assertThrows<BindException> { UnattendedHostManager().initUnattendedMode(loopback, FixedPort(busy.localPort)) }
    }
  }
}
