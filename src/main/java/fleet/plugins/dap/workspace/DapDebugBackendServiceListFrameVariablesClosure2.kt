/*
 * Turns a scopes response into one expandable debug variable per scope, with the adapter's order
 * as the relative index. Each scope's variables reference, written as a decimal string, becomes
 * its id, so equal references give equal ids; scope rows show only a name, with an empty value and
 * separator.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import org.eclipse.lsp4j.debug.ScopesResponse

internal class DapDebugBackendServiceListFrameVariablesClosure2 :
    suspend (ScopesResponse) -> List<DebugVariable> {
    override suspend fun invoke(response: ScopesResponse): List<DebugVariable> =
        response.scopes.mapIndexed { idx, scope ->
            DebugVariable(
                id = DebugVariableId(UID.fromString(scope.variablesReference.toString())),
                relativeIndex = idx,
                childrenCount = null,
                presentation = DebugVariablePresentation(
                    name = scope.name,
                    value = "",
                    type = null,
                    icon = null,
                    separator = "",
                    interactive = true,
                ),
            )
        }
}
