package fleet.plugins.dap.workspace

import fleet.common.debug.DebugSessionEntity
import fleet.kernel.plugins.PluginScope
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

fun newDapClient(
    debugSessionEntity: DebugSessionEntity,
    debugSessionDeferred: CompletableDeferred<DebugSession>,
    pluginScope: PluginScope,
    parentOutput: UID?,
): IDebugProtocolClient {
    return DapClientNewDapClientClosure(
        debugSessionDeferred,
        pluginScope,
        debugSessionEntity,
        ConcurrentHashMap(),
        parentOutput,
        Semaphore(1),
    )
}
