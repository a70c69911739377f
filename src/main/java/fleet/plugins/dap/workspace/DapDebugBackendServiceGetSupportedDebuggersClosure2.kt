/*
 * Lists the debugger ids of every DapDebugger currently registered as an entity.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebuggerId

internal object DapDebugBackendServiceGetSupportedDebuggersClosure2 : () -> List<DebuggerId> {
  override fun invoke(): List<DebuggerId> = dapDebuggers.map { it.debuggerId }
}
