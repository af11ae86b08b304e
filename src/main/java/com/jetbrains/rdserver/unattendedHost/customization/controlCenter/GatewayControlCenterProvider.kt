package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

/**
 * Tells the client's control center how to name the host.
 */
interface GatewayControlCenterProvider {
  /**
   * Each value maps to the same-named property of GatewayAdditionalInfo.
   */
  val hostnameShort: String
  val hostnameShortMaxLength: Int
  val hostnameLong: String
}
