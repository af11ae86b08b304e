package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort

/**
 * An exposed port is never non-user, whatever isUserPort says.
 */
object ForwardedPortUtil {
  /**
   * Whether [port] is a TCP port that the platform forwards for its own use, which the user does not see.
   */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort && !isExposedPort(port.configuration)
}
