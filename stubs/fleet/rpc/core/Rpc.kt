// Stands in for Fleet's API: remote APIs, their instances and flows.
package fleet.rpc.core

import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

// The companion object of a remote API's interface
interface RemoteApiDescriptor<T : Any>

data class InstanceId(val id: UID)

class RpcFlow<T>(flow: Flow<T>) : Flow<T> by flow {
  companion object {
    fun <T> empty(): RpcFlow<T> = emptyFlow<T>().toRpc()
  }
}

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
