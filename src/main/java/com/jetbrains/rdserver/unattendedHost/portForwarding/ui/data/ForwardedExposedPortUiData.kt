/*
 * Row data for a host port exposed at a URL. The host port is in the remote property and the text
 * box. The local property and grid hold the URL, not a number. The row is always read only.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/**
 * A host port exposed at a URL, which the platform assigns: the row is read only.
 */
internal class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty

  override val targetPortPrefix: String get() = "Host port"

  override val counterpartPortPrefix: String get() = "Exposed at"

  override val name: String get() = "Exposed port"

  /**
   * Fixed, ignoring isReadOnlyProperty, because the URL comes from the configuration and is not
   * typed.
   */
  override val isReadOnly: Boolean get() = true

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(targetPortValueProperty.value)

  /**
   * Null, since the counterpart holds a URL and the platform gives no socket port to prefer.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = null

  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.configuration as? PortConfiguration.UrlExposure)?.let { counterpartPortValueProperty.set(it.exposedUrl) }
  }
}
