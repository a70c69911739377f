/*
 * Returns the set-function-breakpoints response exactly as received, as an identity step shaped
 * like a suspend response mapper.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse

internal class DapDebugBackendServiceLaunchDebugSessionClosure6 :
    suspend (SetFunctionBreakpointsResponse) -> SetFunctionBreakpointsResponse {
    override suspend fun invoke(response: SetFunctionBreakpointsResponse): SetFunctionBreakpointsResponse =
        response
}
