// Stand-in for the client protocol's port forwarding model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap

class PortForwardingModel {
  /** Asks the client to open the URL in its browser. */
  val openUrlInBrowser: Signal<String> = Signal()
}

private val models = ConcurrentHashMap<Protocol, PortForwardingModel>()

val Protocol.portForwardingModel: PortForwardingModel get() = models.computeIfAbsent(this) { PortForwardingModel() }
