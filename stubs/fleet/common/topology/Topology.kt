// Stands in for Fleet's API: the registry of remote API instances, kept in the entity store.
package fleet.common.topology

import com.jetbrains.rhizomedb.entities
import fleet.api.topology.ApiFqn
import fleet.api.topology.fqn
import fleet.kernel.change
import fleet.rpc.core.InstanceId
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID

class RemoteApiInstance<T>(val fqn: ApiFqn, val id: InstanceId, val api: T)

fun <T : Any> register(api: RemoteApiDescriptor<T>, impl: T): InstanceId =
  InstanceId(UID.random()).also { change { add(RemoteApiInstance(api.fqn, it, impl)) } }

@Suppress("UNCHECKED_CAST")
fun <T : Any> all(api: RemoteApiDescriptor<T>): List<RemoteApiInstance<T>> =
  entities(RemoteApiInstance<*>::fqn, api.fqn) as List<RemoteApiInstance<T>>
