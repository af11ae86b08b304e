package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the status record of the running host fresh, so that it counts as a recent host.
 */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_TIMEOUT = 300_000L // 5 minutes in ms

  /**
   * Daemon thread, so renewal never keeps the JVM alive.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status").apply { isDaemon = true } }

  /**
   * Writes the host's process id and the time to its status record now, then every 5 minutes.
   */
  fun startCommonStatusRenewal() {
    // The first write runs at once. If a write throws, the executor cancels all later renewals.
    scheduler.scheduleAtFixedRate(::renewStatus, 0, RENEW_TIMEOUT, TimeUnit.MILLISECONDS)
  }

  private fun renewStatus() {
    val record = PathManager.getConfigDir().resolve("unattended-host.status")
    Files.createDirectories(record.parent)
    // Replaces the record each time with the pid, a space, and epoch milliseconds.
    Files.writeString(record, "${ProcessHandle.current().pid()} ${System.currentTimeMillis()}\n")
  }
}
