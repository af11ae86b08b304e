package com.jetbrains.rdserver.unattendedHost

/**
 * A value for a join link, with the error to report about it, if any.
 */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * The server address of the SSH connection that the host was started from.
 */
val sshHostAddress: String
  get() {
    // OpenSSH sets this to the client address, client port, server address and server port,
    // separated by spaces.
    val connection = System.getenv("SSH_CONNECTION") ?: throw IllegalStateException("SSH_CONNECTION is not set")
    return connection.split(' ').getOrNull(2) ?: throw IllegalStateException("SSH_CONNECTION has no server address: $connection")
  }

/**
 * The name of the user the host runs as.
 */
val userName: String
  get() = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("The user name is unknown")
