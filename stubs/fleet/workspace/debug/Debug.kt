// Stands in for Fleet's API: a debug session's console.
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity

fun sendOutput(debugSessionEntity: DebugSessionEntity, text: String) {
  debugSessionEntity.console.append(text)
}
