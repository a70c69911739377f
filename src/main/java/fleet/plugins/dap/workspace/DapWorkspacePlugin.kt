/*
 * Serves a "Debug Adapter Protocol" workspace from a worker that registers completion,
 * debug-backend and project-roots hook APIs, all backed by one DapDebugBackendService, and keeps
 * the hook's project types in step with the labels of the known debuggers.
 */
package fleet.plugins.dap.workspace

import fleet.api.ProjectRootsHookApi
import fleet.api.topology.fqn
import fleet.common.topology.register
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.debug.DebugBackendApi
import fleet.workspace.topology.serveWorkspace
import kotlinx.coroutines.launch

class DapWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = DapWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    worker {
      serveWorkspace("Debug Adapter Protocol") { _ ->
        val dapDebugBackendService = DapDebugBackendService(pluginScope)
        // Keyed by each API's fqn so DapProjectRootsHookApi can reach the registered services;
        // completion and debugging share one backend instance.
        val apis = buildMap {
            put(CompletionApi.fqn, register(CompletionApi, DapCompletionApi(dapDebugBackendService)))
            put(DebugBackendApi.fqn, register(DebugBackendApi, dapDebugBackendService))
        }

        val dapProjectRootsHookApi = DapProjectRootsHookApi(apis)

        launch {
          query {
            // distinct() drops a label declared by several debuggers, so each label is passed on
            // once.
            dapDebuggers.flatMap { it.projectRootTagLabels }.distinct()
          }.asValuesFlow().collect {
            dapProjectRootsHookApi.updateProjectTypes(it)
          }
        }

        // launch returns at once, so the hook is registered while label updates keep arriving.
        register(ProjectRootsHookApi, dapProjectRootsHookApi)
      }
    }
  }
}
