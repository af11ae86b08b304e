// Stand-in for the host platform's project manager: a project is an existing folder, opened once.
package com.intellij.openapi.project

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class ProjectManager {
  private val openProjects = ConcurrentHashMap<Path, Project>()

  val defaultProject: Project = Project(null)

  /** Opens the project in the folder [filePath]; null when there is no such folder. */
  fun loadAndOpenProject(filePath: String): Project? {
    val path = Path.of(filePath).toAbsolutePath().normalize()
    if (!Files.isDirectory(path)) return null
    return openProjects.computeIfAbsent(path) {
      logger<ProjectManager>().info("Project opened: $it")
      Project(it.toString())
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
