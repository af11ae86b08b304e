/*
 * Checks the port filters against three ports that share numbers. The direct port runs from host
 * 8080 to client 9090, the reversed port from client 9090 to host 8080, and the exposed port is
 * host port 3000.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ForwardedPortsFilterTest {
  private val direct = ForwardedPort(8080, PortConfiguration.PerClientTcpForwarding(clientPort = 9090))
  private val reversed = ForwardedPort(9090, PortConfiguration.PerClientReversedForwarding(hostPort = 8080))
  private val exposed = ForwardedPort(3000, PortConfiguration.UrlExposure("https://example.org/app"))
  private val ports = listOf(direct, reversed, exposed)

  @Test
  fun `finds ports forwarded from a host port and to a client port`() {
    // The reversed port is dropped, even though its host port is 8080, because reversed ports are
    // excluded and only the target number counts.
    assertEquals(listOf(direct), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 8080))
    // The exposed port counts as a backend port, because it is not reversed and its target is
    // 3000.
    assertEquals(listOf(exposed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 3000))
    // The reversed port's target is also 9090, but only per-client TCP configurations are matched.
    assertEquals(listOf(direct), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 9090))
    // The reversed port's host port 8080 does not count as a client port, so nothing matches.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 8080))
  }

  @Test
  fun `hides only TCP ports that the platform forwards for itself`() {
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(direct))
    // Hidden: a non-user port with a TCP configuration.
    assertTrue(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(5990, PortConfiguration.PerClientTcpForwarding(), isUserPort = false)))
    // Not hidden despite isUserPort false, because exposed ports never count as platform TCP
    // ports.
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(3000, PortConfiguration.UrlExposure("https://example.org/app"), isUserPort = false)))
  }
}
