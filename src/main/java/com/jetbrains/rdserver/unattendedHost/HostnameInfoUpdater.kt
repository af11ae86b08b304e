/*
 * Copies the short hostname, its maximum length and the long hostname from the control center
 * provider into the matching fields of the gateway additional info.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider

fun updateHostnameInfo(
  additionalInfo: GatewayAdditionalInfo,
  controlCenter: GatewayControlCenterProvider
) {
  additionalInfo.hostnameShort.set(controlCenter.hostnameShort)
  // The length limit is copied next to the short name and is not applied to it here.
  additionalInfo.hostnameShortMaxLength.set(controlCenter.hostnameShortMaxLength)
  additionalInfo.hostnameLong.set(controlCenter.hostnameLong)
}
