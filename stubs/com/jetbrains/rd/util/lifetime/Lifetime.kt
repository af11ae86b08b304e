// Stand-in for the host platform's lifetimes: a lifetime runs its termination actions when it ends; the eternal one never ends.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val terminationActions = ArrayList<() -> Unit>()

  /** Runs [action] when this lifetime ends. */
  open fun onTermination(action: () -> Unit) {
    terminationActions.add(action)
  }

  internal fun terminate() {
    terminationActions.asReversed().forEach { it() }
    terminationActions.clear()
  }

  companion object {
    @JvmField
    val Eternal: Lifetime = object : Lifetime() {
      override fun onTermination(action: () -> Unit) {}
    }
  }
}

/** Lifetimes nested in [parent], one at a time: [next] ends the previous one. */
class SequentialLifetimes(parent: Lifetime) {
  private var current: Lifetime? = null

  init {
    parent.onTermination { current?.terminate() }
  }

  fun next(): Lifetime {
    current?.terminate()
    return Lifetime().also { current = it }
  }
}
