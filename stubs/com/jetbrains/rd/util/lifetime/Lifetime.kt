// Stand-in for the host platform's lifetimes: only the eternal one is used here, and it never ends.
package com.jetbrains.rd.util.lifetime

class Lifetime private constructor() {
  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }
}
