/*
 * Deletes a progress provider inside a change scope, and does nothing when the provider is null.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.SimpleProgressProvider

internal class DapClientNewDapClientProgressEndClosure1x2(
    private val progressProvider: SimpleProgressProvider?
) : (ChangeScope) -> Unit {
    override fun invoke(changeScope: ChangeScope) {
        progressProvider?.let { changeScope.delete(it) }
    }
}
