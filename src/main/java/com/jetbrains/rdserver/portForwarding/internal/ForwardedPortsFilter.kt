package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * Backend ports match by target port and skip reversed ports, so exposed ports count too. Frontend
 * ports match by client port, and only for direct TCP forwarding.
 */
object ForwardedPortsFilter {
  /**
   * The ports already forwarded from the host port [port].
   */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { !isPerClientReversedForwardedPort(it.configuration) && it.targetPortNumber == port }

  /**
   * The ports already forwarded to the client port [port].
   */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (it.configuration as? PortConfiguration.PerClientTcpForwarding)?.clientPort == port }
}
