/*
 * Picks the row data for a port that is already forwarded, by its configuration. Reversed
 * forwarding is checked before exposure, so a configuration matching both gets the reversed row.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

internal object ForwardPortUiDataFactory {
  /**
   * The row data that matches how [port] is forwarded.
   */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData = when {
    isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(lifetime, port)
    // Anything neither reversed nor exposed, such as per-client TCP forwarding, gets the direct
    // row.
    isExposedPort(port.configuration) -> ForwardedExposedPortUiData(lifetime, port)
    else -> ForwardedDirectPortUiData(lifetime, port)
  }
}
