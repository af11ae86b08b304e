package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/**
 * Where forwarding a port stands.
 */
sealed class PortForwardingStatus {
  /** The port waits for the other side to listen. */
  object Pending : PortForwardingStatus() {
    /**
     * This is a getter, so the icon is read from AllIcons at each use.
     */
    val defaultIcon: Icon get() = AllIcons.General.BalloonInformation

    /**
     * A null port gives the general message; otherwise it names the target port, e.g. "Waiting to
     * forward port 8080".
     */
    fun getMessage(port: ForwardedPort?): String =
      if (port == null) "Waiting for a port to forward" else "Waiting to forward port ${port.targetPortNumber}"
  }

  /** The port is forwarded. */
  object Success : PortForwardingStatus()

  /** The port could not be forwarded. */
  class Error(val reason: String) : PortForwardingStatus()
}

/**
 * The status of a forwarded port and the icon that shows it.
 */
class PortForwardingStatusProperty {
  /**
   * Both start as Pending and are set separately, so a change of status must also set the matching
   * icon.
   */
  val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: IProperty<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
