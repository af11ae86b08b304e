package com.jetbrains.rdserver.portForwarding

/**
 * Port 0 is left out because it asks the system for any free port.
 */
object PortForwardingConfiguration {
  /**
   * The TCP port numbers that may be forwarded.
   */
  val validPortsRange: IntRange = 1..65535
}
