package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.PortSpec
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/**
 * Runs the host in unattended mode: it listens for a client on a socket of its own.
 */
class UnattendedHostManager {
  /**
   * Where the host listens: [address] holds its host address and port.
   */
  data class ConnectionData(val address: Pair<String, Int>)

  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  private var serverSocket: ServerSocket? = null
  private var connectionData: ConnectionData? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /**
   * Opens the listening socket on [address] (none given: loopback) and the first free port of [port].
   * The socket is opened once; later calls return its connection data.
   */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: PortSpec): ConnectionData {
    // The first call wins, and later calls ignore both arguments.
    connectionData?.let { return it }
    val host = address ?: InetAddress.getLoopbackAddress()
    // Ports are tried in ascending order, and a busy port that is not the last is skipped. An
    // empty range falls through to the BindException below.
    val socket = port.ports.firstNotNullOfOrNull { candidate ->
      try {
        // Backlog 50 caps the connections that queue before they are accepted.
        ServerSocket(candidate, 50, host)
      }
      catch (e: BindException) {
        // The last port's own BindException is rethrown, so the real cause surfaces; other
        // IOExceptions are never caught here.
        if (candidate == port.ports.last) throw e
        null
      }
    } ?: throw BindException("No port to listen on in ${port.ports}")
    serverSocket = socket
    // localPort gives the bound port, so port 0 yields the free port the system picked.
    return ConnectionData(socket.inetAddress.hostAddress to socket.localPort).also { connectionData = it }
  }

  /**
   * The link to the listening socket; null before [initUnattendedMode].
   */
  fun remoteDevDirectLink(): String? =
    connectionData?.let { URI("tcp", null, it.address.first, it.address.second, null, null, null).toString() }

  /**
   * Throws instead of returning null when no project opens at the path.
   */
  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: throw IllegalArgumentException("Cannot open a project at $path")

  companion object {
    /**
     * The environment variable that, when true, makes the host trust every project it opens.
     */
    private const val TRUST_ALL_PROJECTS_ENV = "REMOTE_DEV_TRUST_PROJECTS"

    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    // Only "true" or a nonzero number trusts all projects; unset, "TRUE" or "yes" give false.
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv(TRUST_ALL_PROJECTS_ENV)) == true

    fun getInstance(): UnattendedHostManager = application.getService(UnattendedHostManager::class.java)

    /**
     * "true" and "false", or a number: 0 is false, any other is true; null for anything else.
     */
    fun toBooleanWithNumerics(value: String?): Boolean? =
      value?.toBooleanStrictOrNull() ?: value?.toBigIntegerOrNull()?.let { it.signum() != 0 }
  }
}
