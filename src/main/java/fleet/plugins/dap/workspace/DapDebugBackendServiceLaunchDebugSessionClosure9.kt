/*
 * Returns the set-instruction-breakpoints response exactly as received, as an identity step shaped
 * like a suspend response mapper.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.SetInstructionBreakpointsResponse

internal class DapDebugBackendServiceLaunchDebugSessionClosure9 :
    suspend (SetInstructionBreakpointsResponse) -> SetInstructionBreakpointsResponse {
    override suspend fun invoke(response: SetInstructionBreakpointsResponse): SetInstructionBreakpointsResponse =
        response
}
