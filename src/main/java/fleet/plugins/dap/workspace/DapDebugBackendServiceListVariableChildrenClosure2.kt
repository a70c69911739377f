/*
 * Maps a variables response to "name: value" debug variables in adapter order, with the list index
 * as the relative index. A nonzero reference becomes the id through its decimal string, so
 * children keep one id per reference.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import org.eclipse.lsp4j.debug.VariablesResponse

internal class DapDebugBackendServiceListVariableChildrenClosure2 :
    suspend (VariablesResponse) -> List<DebugVariable> {
    override suspend fun invoke(response: VariablesResponse): List<DebugVariable> =
        response.variables.mapIndexed { idx, variable ->
            val id = if (variable.variablesReference != 0) {
                DebugVariableId(UID.fromString(variable.variablesReference.toString()))
            } else {
                // The id test is nonzero, but the interactive flag needs a positive reference, so
                // a negative one gets a fixed id without expansion.
                DebugVariableId(UID.random())
            }
            DebugVariable(
                id = id,
                relativeIndex = idx,
                childrenCount = null,
                presentation = DebugVariablePresentation(
                    name = variable.name,
                    value = variable.value,
                    type = variable.type,
                    icon = null,
                    separator = ": ",
                    interactive = variable.variablesReference > 0,
                )
            )
        }
}
