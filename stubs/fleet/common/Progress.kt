// Stands in for Fleet's API: progress providers, entities of the store.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendProgress

interface GlobalProgressProvider {
  var progresses: List<BackendProgress>?

  companion object {
    val progressesAttr = GlobalProgressProvider::progresses
  }
}

class SimpleProgressProvider(override var progresses: List<BackendProgress>?) : GlobalProgressProvider {
  companion object {
    fun new(changeScope: ChangeScope, progress: BackendProgress) = changeScope.add(SimpleProgressProvider(listOf(progress)))
  }
}
