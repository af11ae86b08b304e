// Stand-in for the host platform's client sessions: the host lists a session for each connected client.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol
import java.util.concurrent.CopyOnWriteArrayList

interface ClientAppSession {
  /** Whether this client controls the host (rather than joining it as a guest). */
  val isController: Boolean

  val protocol: Protocol
}

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  @JvmStatic
  fun getAppSessions(): List<ClientAppSession> = sessions
}
