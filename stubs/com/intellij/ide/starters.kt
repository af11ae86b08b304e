// Stand-in for the host platform's starter registry: reads the command names that the plug-in registers.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import java.util.Properties

private const val STARTERS_FILE = "META-INF/application-starters.properties"

private val registeredStarters: Properties by lazy {
  Properties().apply {
    ApplicationStarter::class.java.classLoader.getResourceAsStream(STARTERS_FILE)?.use { load(it) }
  }
}

/** The starter registered under [commandName], or null when none is. */
fun findStarter(commandName: String): ApplicationStarter? =
  registeredStarters.getProperty(commandName)?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ApplicationStarter }

/** The command name this starter is registered under. */
val ApplicationStarter.commandNameFromExtension: String?
  get() = registeredStarters.stringPropertyNames().firstOrNull { registeredStarters.getProperty(it) == javaClass.name }
