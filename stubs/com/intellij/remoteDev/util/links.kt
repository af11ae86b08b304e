// Stand-in for the host platform's join links: the connection details travel in the link's fragment.
package com.intellij.remoteDev.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

data class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  @JvmStatic
  fun createHttpUrl(params: Map<String, String>): String = "https://localhost/remote-dev#" + fragment(params)

  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>): String =
    params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, StandardCharsets.UTF_8) }
}
