/*
 * Checks that updateHostnameInfo copies the provider's three values into the matching properties.
 * Those properties start at "" and 0, so each assertion shows that a value was actually written.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HostnameInfoUpdaterTest {
  @Test
  fun `copies the provider's host names into the additional info`() {
    val info = GatewayAdditionalInfo()
    val provider = object : GatewayControlCenterProvider {
      override val hostnameShort = "build-7"
      override val hostnameShortMaxLength = 12
      override val hostnameLong = "build-7.ci.example.org"
    }

    updateHostnameInfo(info, provider)

    assertEquals("build-7", info.hostnameShort.value)
    assertEquals(12, info.hostnameShortMaxLength.value)
    assertEquals("build-7.ci.example.org", info.hostnameLong.value)
  }
}
