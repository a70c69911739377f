/*
 * Turns an error raised while collecting attachable processes into a DebugQueryFailure that keeps
 * only the error's message.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugQueryFailure

internal object DapDebugBackendServiceCollectProcessesToAttachClosure3 : (Throwable) -> DebugQueryFailure {
  override fun invoke(error: Throwable): DebugQueryFailure = DebugQueryFailure.Failure(error.message)
}
