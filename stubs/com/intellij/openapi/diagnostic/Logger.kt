// Stand-in for the host platform's logging, written to java.util.logging (stderr by default).
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.finest(message)

  fun debug(message: String) = delegate.fine(message)

  fun info(message: String) = delegate.info(message)

  fun warn(message: String) = delegate.warning(message)

  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

/** An exception that steers control flow and is not logged as an error. */
interface ControlFlowException
