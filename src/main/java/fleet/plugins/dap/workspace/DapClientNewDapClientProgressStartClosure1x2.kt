/*
 * Handles a DAP progress-start event inside a change scope. It creates a provider, stores it in
 * the shared map under the progress id, and registers a dispose hook that asks the server to
 * cancel the progress.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress
import fleet.common.SimpleProgressProvider
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.saga
import fleet.multiplatform.shims.ConcurrentHashMap
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments

internal class DapClientNewDapClientProgressStartClosure1x2(
    private val progress: BackendProgress,
    private val pluginScope: PluginScope,
    private val progressProviders: ConcurrentHashMap<String, SimpleProgressProvider>,
    private val args: ProgressStartEventArguments,
    private val client: DapClientNewDapClientClosure,
) : (ChangeScope) -> Unit {
    override fun invoke(changeScope: ChangeScope) {
        val progressProvider = SimpleProgressProvider.new(changeScope, progress)
        // When the provider is disposed while still tracked, ask the DAP server to cancel the progress
        progressProvider.onDispose(pluginScope) {
            pluginScope.saga {
                // Cancel is sent only if this call actually removes the entry, so a progress id
                // that is no longer tracked triggers no request.
                progressProviders.remove(args.progressId)?.let {
                    client.debugSession.dapServer.cancel(CancelArguments().also { cancelArgs ->
                        cancelArgs.progressId = args.progressId
                        cancelArgs.requestId = args.requestId
                    }).toDebugQueryResult { _ -> }
                }
            }
        }
        // A later start with the same progress id replaces the earlier provider, so only the
        // newest one is tracked under that id.
        progressProviders[args.progressId] = progressProvider
    }
}
