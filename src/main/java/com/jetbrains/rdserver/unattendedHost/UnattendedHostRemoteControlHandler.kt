package com.jetbrains.rdserver.unattendedHost

/**
 * Tells how the host is controlled.
 */
object UnattendedHostRemoteControlHandler {
  /**
   * Whether the host runs unattended, controlled by a remote client.
   */
  fun flags(): Boolean = UnattendedHostManager.getInstance().isUnattendedMode
}
