// Stands in for Fleet's API: files, project roots, results and progress.
package fleet.api

import fleet.api.topology.ApiFqn
import fleet.common.services.DocumentStatuses
import fleet.rpc.core.InstanceId
import fleet.rpc.core.RemoteApiDescriptor
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

data class ProtocolPath(val path: String, val os: String) {
  fun joinToString(): String = path

  companion object {
    fun of(path: String, os: String) = ProtocolPath(path, os)
  }
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

val FileAddress.name: String get() = Path.of(path.path).fileName.toString()

fun FileAddress.startsWith(root: FileAddress): Boolean = hostId == root.hostId && Path.of(path.path).startsWith(root.path.path)

interface FileDescriptor {
  data class Document(val documentId: UID) : FileDescriptor
}

data class SourcePosition(val file: FileDescriptor)

class Location

data class ProjectRootId(val uid: UID)

data class ProjectRoot(val id: ProjectRootId, val projectType: String)

sealed interface ProjectRootStatus {
  data class Ready(val apis: Map<ApiFqn, InstanceId>) : ProjectRootStatus
  data object Ignored : ProjectRootStatus
}

data class ProjectStatusUpdate(val statuses: Map<ProjectRootId, ProjectRootStatus>)

fun projectStatusUpdates(statuses: Flow<Map<ProjectRootId, ProjectRootStatus>>): Flow<ProjectStatusUpdate> =
  statuses.map(::ProjectStatusUpdate)

class DocumentSubscription(val previewUrls: List<String>, val documentStatusUpdates: RpcFlow<DocumentStatuses>)

interface ProjectRootsHookApi {
  suspend fun getDocumentStatuses(): DocumentSubscription
  suspend fun getProjectRootStatuses(): Flow<ProjectStatusUpdate>
  suspend fun openProjectRoots(roots: List<ProjectRoot>)

  companion object : RemoteApiDescriptor<ProjectRootsHookApi>
}

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Success)?.value

  companion object {
    fun <T> success(value: T) = Success(value)

    fun <E> failure(error: E) = Failure(error)
  }
}

fun <T, E> Result<T>.toRpcResult(error: (Throwable) -> E): RpcResult<T, E> =
  fold({ RpcResult.success(it) }, { RpcResult.failure(error(it)) })

data class BackendProgressId(val id: UID)

enum class BackendProgressState { RUNNING }

data class BackendProgress(val id: BackendProgressId,
                           val title: String,
                           val message: String,
                           val details: String,
                           val state: BackendProgressState,
                           val paused: Boolean,
                           val cancellable: Boolean,
                           val expectedPercentage: Double?)
