// Stands in for Fleet's API: the names of remote APIs.
package fleet.api.topology

import fleet.rpc.core.RemoteApiDescriptor

data class ApiFqn(val name: String)

val RemoteApiDescriptor<*>.fqn: ApiFqn get() = ApiFqn(javaClass.enclosingClass.name)
