// Stand-in for the host platform's state of the listening socket on the other side of a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  class Assigned(val port: Int) : ServerSocketPortState()

  class FailedToAssign(val reason: String) : ServerSocketPortState()

  object NotAssigned : ServerSocketPortState()
}
