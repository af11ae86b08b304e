// Stand-in for the host platform's port forwarding: the ports forwarded between the host and a client.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

/** How a port is forwarded. */
sealed class PortConfiguration {
  /** A host port forwarded to the client, which listens on [clientPort] (null: a free port of its choice). */
  class PerClientTcpForwarding(val clientPort: Int? = null) : PortConfiguration()

  /** A client port forwarded to the host, which listens on [hostPort] (null: a free port of its choice). */
  class PerClientReversedForwarding(val hostPort: Int? = null) : PortConfiguration()

  /** A host port exposed at a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

class PortPresentation(var name: String? = null, var description: String? = null, var icon: Icon? = null, var tooltip: String? = null)

/**
 * A forwarded port: [targetPortNumber] is the port forwarded (the host's, or the client's when reversed).
 * [isUserPort] is false for a port that the platform forwards for its own use.
 */
class ForwardedPort(
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val presentation: PortPresentation = PortPresentation(),
  val isUserPort: Boolean = true,
)

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClientReversedForwarding

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}

/** The ports forwarded for one client. */
class PerClientPortForwardingManager {
  val ports: MutableList<ForwardedPort> = CopyOnWriteArrayList()

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    @JvmStatic
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.computeIfAbsent(session) { PerClientPortForwardingManager() }
  }
}
