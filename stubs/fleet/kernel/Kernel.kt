// Stands in for Fleet's API: changes, sagas and waits over the in-memory entity store.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

fun <T> change(body: ChangeScope.() -> T): T = synchronized(Db) {
  ChangeScope().body().also { Db.version.value++ }
}

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

fun CoroutineScope.saga(lifetime: Any? = null, body: suspend CoroutineScope.() -> Any?): Job = launch { body() }

suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(value: () -> T?): T = Db.version.map { value() }.filterNotNull().first()
