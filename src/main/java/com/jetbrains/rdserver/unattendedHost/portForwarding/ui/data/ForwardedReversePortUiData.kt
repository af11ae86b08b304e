/*
 * Row data for a client port forwarded to the host, the mirror of the direct row. The client port
 * is the target, kept in the local property and shown in the local URL grid. The host port is the
 * counterpart, kept in the remote property and edited in the text box.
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
 * A client port forwarded to the host: the user enters the client port, the host listens on the other.
 */
internal class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty

  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val targetPortPrefix: String get() = "Client port"

  override val counterpartPortPrefix: String get() = "Host port"

  override val name: String get() = "Reversed port"

  /**
   * Read on each access, so it follows isReadOnlyProperty's current value.
   */
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  /**
   * The client port to forward, or null when the text is not a valid port number.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(targetPortValueProperty.value)

  /**
   * The host port the user asks the host to listen on; null when blank or invalid.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(counterpartPortValueProperty.value)

  /**
   * Only a per-client reversed configuration that has a host port refills the host side: hostPort
   * 8080 becomes "8080".
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.configuration as? PortConfiguration.PerClientReversedForwarding)?.hostPort?.let { counterpartPortValueProperty.set(it.toString()) }
  }
}
