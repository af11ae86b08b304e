/*
 * Holds the host's HTTP and gateway join links in one application service; both stay null until
 * setLinks is called.
 */
package com.jetbrains.rdserver.links

import com.intellij.util.application

/**
 * Keeps the join links of the running host.
 */
class ConnectionLinks {
  /**
   * Volatile, so readers on other threads see the latest link.
   */
  @Volatile
  var httpLink: String? = null
    private set

  @Volatile
  var gatewayLink: String? = null
    private set

  fun setLinks(http: String, gateway: String) {
    httpLink = http
    gatewayLink = gateway
  }

  companion object {
    fun getInstance(): ConnectionLinks = application.getService(ConnectionLinks::class.java)
  }
}
