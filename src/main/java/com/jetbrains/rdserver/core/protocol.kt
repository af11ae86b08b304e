package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

/**
 * The protocol that connects the host to this client.
 */
fun ClientAppSession.getProtocol(): Protocol = protocol
