package com.jetbrains.rdserver.ports

/**
 * The ports a host may listen on, tried in order.
 */
open class PortSpec(val ports: IntRange)

/**
 * The one port given on the command line.
 */
class FixedPort(val port: Int) : PortSpec(port..port)

/**
 * The ports a host listens on when no port is given.
 */
object DefaultPorts {
  /**
   * The two ranges hold five ports each and do not overlap.
   */
  val DEFAULT: PortSpec = PortSpec(5990..5994)
  val UNATTENDED_HOST: PortSpec = PortSpec(5995..5999)
}
