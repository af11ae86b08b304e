package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path

object CustomInstallPathHelper {
  /**
   * Warns in the log when the install home is not a directory.
   */
  fun checkPath() {
    val homePath = PathManager.getHomePath()
    // A home that is not a directory only logs a warning, and startup goes on.
    if (!Files.isDirectory(Path.of(homePath))) {
      logger<CustomInstallPathHelper>().warn("The install home is not a directory: $homePath")
    }
  }
}
