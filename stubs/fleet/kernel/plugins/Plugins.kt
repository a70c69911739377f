// Stands in for Fleet's API: plug-ins, their scopes and the host's loader.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.waitFor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope {
  // applied at once, so that changes keep the order they were asked in
  fun changeAsync(body: ChangeScope.() -> Unit) = change(body)
}

class ContributionScope(val pluginScope: PluginScope)

fun ContributionScope.worker(body: suspend CoroutineScope.() -> Unit) {
  pluginScope.launch { body() }
}

fun <E : Any> E.onDispose(scope: CoroutineScope, action: () -> Unit) {
  scope.launch {
    waitFor { !this@onDispose.exists() }
    action()
  }
}

// The host's loader: one thread runs the plug-in's coroutines, in the order they are started
fun loadPlugin(plugin: Plugin<*>): PluginScope {
  val dispatcher = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }.asCoroutineDispatcher()
  val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + dispatcher))
  with(plugin) { ContributionScope(pluginScope).load(pluginScope) }
  return pluginScope
}
