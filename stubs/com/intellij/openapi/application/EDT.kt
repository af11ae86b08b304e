// Stand-in for the host platform's event thread: one daemon thread that runs what is handed to it in order.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

internal const val EDT_THREAD_NAME = "EDT"

/**
 * A daemon thread of its own, not the AWT event dispatch thread that the platform's EDT dispatcher
 * runs on.
 */
internal val edtExecutor = Executors.newSingleThreadExecutor { Thread(it, EDT_THREAD_NAME).apply { isDaemon = true } }

private val edtDispatcher = edtExecutor.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineContext get() = edtDispatcher
