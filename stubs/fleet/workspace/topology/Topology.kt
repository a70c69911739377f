// Stands in for Fleet's API: serving a workspace.
package fleet.workspace.topology

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.serveWorkspace(name: String, body: suspend CoroutineScope.(String) -> Unit) = body(name)
