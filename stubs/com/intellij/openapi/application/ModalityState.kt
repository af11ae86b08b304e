// Stand-in for the host platform's modality state, carried in a coroutine context.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this
