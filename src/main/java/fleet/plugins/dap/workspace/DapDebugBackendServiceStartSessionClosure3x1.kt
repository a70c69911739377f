/*
 * True once the session entity is gone or its parent's status is terminal; the short-circuit reads
 * parent only while the entity exists.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.isTerminal

internal class DapDebugBackendServiceStartSessionClosure3x1(
    private val debugSessionEntity: DebugSessionEntity
) : () -> Boolean {
    override fun invoke(): Boolean =
        !debugSessionEntity.exists() || debugSessionEntity.parent.status.isTerminal()
}
