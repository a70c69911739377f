/*
 * Holds the DAP client's shared logger and a factory that builds the client closure from a debug
 * session entity, a deferred session, the plugin scope and an optional parent output id.
 */
package fleet.plugins.dap.workspace

import fleet.common.debug.DebugSessionEntity
import fleet.kernel.plugins.PluginScope
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore

object DapClient {
    val log: KLogger = KLoggers.logger(DapClient::class)
}

fun newDapClient(
    debugSessionEntity: DebugSessionEntity,
    debugSessionDeferred: CompletableDeferred<DebugSession>,
    pluginScope: PluginScope,
    parentOutput: UID?,
): DapClientNewDapClientClosure {
    // Each call gets its own empty concurrent map and a semaphore with a single permit, so clients
    // built here share none of that state.
    return DapClientNewDapClientClosure(
        debugSessionDeferred,
        pluginScope,
        debugSessionEntity,
        ConcurrentHashMap(),
        parentOutput,
        Semaphore(1),
    )
}
