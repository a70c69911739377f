/*
 * Applies a debug adapter progress update to a progress provider entity within a database change
 * scope. When the entity still exists and holds a progress, that progress is replaced by an
 * updated copy.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.GlobalProgressProvider
import fleet.common.SimpleProgressProvider
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments

internal class DapClientNewDapClientProgressUpdateClosure1x2(private val progressProvider: SimpleProgressProvider?,
                                                             private val args: ProgressUpdateEventArguments) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    val progressEntity = progressProvider?.takeIfExists()
    if (progressEntity != null) {
      val progress = progressEntity.progresses?.single()
      if (progress != null) {
        // A missing message keeps the old one. The percentage, given as 0 to 100, becomes a
        // fraction (42 gives 0.42), and a missing percentage clears the expected value.
        val newProgress = progress.copy(
          message = args.message ?: progress.message,
          expectedPercentage = args.percentage?.let { it / 100.0 },
        )
        changeScope.set(progressEntity, GlobalProgressProvider.progressesAttr, listOf(newProgress))
      }
    }
  }
}
