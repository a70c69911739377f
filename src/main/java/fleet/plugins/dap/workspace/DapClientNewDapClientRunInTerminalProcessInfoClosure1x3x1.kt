/*
 * Suspends until the terminal request's launch has a PTY output state entity, then attaches to
 * that PTY output and returns the first process-launched command seen on it. The inner closure
 * turns each attach emission into a flow, and the result is filtered down to launch notifications.
 * The class is itself a suspend function taking a coroutine scope.
 */
package fleet.plugins.dap.workspace

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.topology.all
import fleet.kernel.waitForNotNull
import fleet.plugins.dap.common.impl.DapTerminalRequestEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat

internal class DapClientNewDapClientRunInTerminalProcessInfoClosure1x3x1(
  private val request: DapTerminalRequestEntity,
) : suspend (CoroutineScope) -> PtyCommand.ProcessLaunched {
  override suspend fun invoke(scope: CoroutineScope): PtyCommand.ProcessLaunched {
    // The block gives null until the request has a launch entity and one of the entities for its
    // launch id is a PtyOutputStateEntity, and then gives the first such entity.
    val ptyOutputState = waitForNotNull {
      request.launchEntity?.let { launch ->
        EntityWithLazyLaunchEntityRef.byLaunchId(launch.launchUid).filterIsInstance<PtyOutputStateEntity<*>>().firstOrNull()
      }
    }

    // single() throws unless exactly one AttachApiV2 is registered.
    val attachApi = all(AttachApiV2).single().api
    val attachRequest = attachApi.attach(ptyOutputState.ptyOutput, emptyFlow(), -1L)
    // waits for the first launch notification of the attached PTY output
    return attachRequest.flatMapConcat(DapClientNewDapClientRunInTerminalProcessInfoClosure1x3x1x1())
      .filterIsInstance<PtyCommand.ProcessLaunched>()
      .first()
  }
}
