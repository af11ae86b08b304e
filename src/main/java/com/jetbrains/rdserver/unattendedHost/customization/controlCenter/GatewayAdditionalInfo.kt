package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.rd.util.reactive.Property

/**
 * The host's name as the client's control center shows it.
 */
class GatewayAdditionalInfo {
  val hostnameShort: Property<String> = Property("")
  /**
   * Holds 0 and empty names until a provider's values are copied in.
   */
  val hostnameShortMaxLength: Property<Int> = Property(0)
  val hostnameLong: Property<String> = Property("")
}
