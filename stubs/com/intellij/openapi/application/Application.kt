// Stand-in for the host platform's application: services, the event thread and exit.
package com.intellij.openapi.application

import java.awt.GraphicsEnvironment
import kotlin.system.exitProcess

class Application {
  private val services = HashMap<Class<*>, Any>()

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /** One instance of each service class, made on first use. */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
  }

  fun invokeLater(runnable: Runnable) = edtExecutor.execute(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread().name == EDT_THREAD_NAME) runnable.run() else edtExecutor.submit(runnable).get()
  }

  /**
   * The flags are ignored and this always exits 0; the platform can restart.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean): Nothing = exitProcess(0)
}
