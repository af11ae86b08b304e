// Stand-in for the host platform's command line processor: opens the project folder that the arguments name.
package com.intellij.ide

import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.nio.file.Path

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val path = args.firstOrNull()?.let { Path.of(currentDirectory ?: "").resolve(it).toAbsolutePath().toString() }
    val project = path?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
    val result = if (path == null || project != null) CliResult.OK else CliResult(1, "Cannot open $path")
    return Result(CompletableDeferred(result))
  }
}
