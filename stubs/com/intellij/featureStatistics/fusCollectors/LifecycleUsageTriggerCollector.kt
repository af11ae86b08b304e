// Stand-in for the host platform's usage statistics: collects nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() = Unit
}
