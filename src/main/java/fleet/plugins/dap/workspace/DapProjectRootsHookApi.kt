/*
 * Assigns a status to each opened project root according to whether its project type is in a
 * configured list, and publishes those statuses through a state flow. openProjectRoots and
 * updateProjectTypes each store their input and rebuild the whole status map, so they may be
 * called in either order. getProjectRootStatuses exposes that flow.
 */
package fleet.plugins.dap.workspace

import fleet.api.DocumentSubscription
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootsHookApi
import fleet.api.ProjectStatusUpdate
import fleet.api.projectStatusUpdates
import fleet.api.topology.ApiFqn
import fleet.common.services.documentStatusUpdates
import fleet.rpc.core.InstanceId
import fleet.rpc.core.toRpc
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal class DapProjectRootsHookApi(private val apis: Map<ApiFqn, InstanceId>) : ProjectRootsHookApi {
  /**
   * Holds the full latest map; each rebuild replaces it, so roots missing from the latest
   * openProjectRoots call drop out.
   */
  private val statusFlow = MutableStateFlow(emptyMap<ProjectRootId, ProjectRootStatus>())
  private var projectTypes: List<String> = emptyList()
  private var lastRoots: List<ProjectRoot> = emptyList()

  override suspend fun getDocumentStatuses(): DocumentSubscription {
    return DocumentSubscription(
      previewUrls = emptyList(),
      documentStatusUpdates = documentStatusUpdates(apis, DapProjectRootsHookApiGetDocumentStatusesClosure2).toRpc())

  }

  override suspend fun getProjectRootStatuses(): Flow<ProjectStatusUpdate> {
    return projectStatusUpdates(statusFlow)
  }

  override suspend fun openProjectRoots(roots: List<ProjectRoot>) {
    lastRoots = roots
    updateStatusFlow()
  }

  fun updateProjectTypes(projectTypes: List<String>) {
    this.projectTypes = projectTypes
    updateStatusFlow()
  }

  private fun updateStatusFlow() {
    // Example: types ["a"] and roots r1 (type "a"), r2 (type "b") give r1 Ready(apis) and r2
    // Ignored; an empty type list makes every root Ignored.
    val (dapRoots, otherRoots) = lastRoots.partition { projectTypes.contains(it.projectType) }
    val dapStatuses = dapRoots.map { it.id }.associateWith { ProjectRootStatus.Ready(apis) }
    val otherStatuses = otherRoots.map { it.id }.associateWith { ProjectRootStatus.Ignored }
    statusFlow.value = dapStatuses + otherStatuses
  }
}
