// Stands in for Fleet's API: icon names.
package fleet.api.codeinsight

object DebugProtocolIcons {
  const val watch = "watch"
}
