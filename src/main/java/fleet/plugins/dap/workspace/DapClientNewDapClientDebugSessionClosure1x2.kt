/*
 * Turns the deferred debug session into a synchronous getter.
 */
package fleet.plugins.dap.workspace

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

internal class DapClientNewDapClientDebugSessionClosure1x2(
    private val debugSessionDeferred: CompletableDeferred<DebugSession>
) : () -> DebugSession {
    /**
     * Blocks the calling thread until the deferred completes; if it completes exceptionally, await
     * rethrows that exception here.
     */
    override fun invoke(): DebugSession = runBlocking { debugSessionDeferred.await() }
}
