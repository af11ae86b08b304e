package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

/**
 * The columns of a row in the port forwarding tab of the client's control center.
 */
enum class PortForwardingBackendControlCenterColumns {
  STATUS,
  TARGET_PORT_PREFIX_TEXT,
  /**
   * Target and counterpart follow the row data's roles, not host and client, which reversed rows
   * swap.
   */
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
  NAME,
}
