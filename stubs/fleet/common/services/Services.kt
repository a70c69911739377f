// Stands in for Fleet's API: which documents a workspace's APIs serve.
package fleet.common.services

import com.jetbrains.rhizomedb.entities
import fleet.api.topology.ApiFqn
import fleet.common.document.DocumentEntity
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

// document id -> the APIs that serve it
typealias DocumentStatuses = Map<UID, Map<ApiFqn, InstanceId>>

fun documentStatusUpdates(apis: Map<ApiFqn, InstanceId>, serves: (DocumentEntity) -> Boolean): Flow<DocumentStatuses> =
  query { entities<DocumentEntity>().filter(serves).associate { it.documentId to apis } }.asValuesFlow()
