/*
 * Passes a set-data-breakpoints response through unchanged, as an identity step shaped like a
 * suspend response mapper.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.SetDataBreakpointsResponse

internal class DapDebugBackendServiceLaunchDebugSessionClosure12 :
    suspend (SetDataBreakpointsResponse) -> SetDataBreakpointsResponse {
    override suspend fun invoke(response: SetDataBreakpointsResponse): SetDataBreakpointsResponse =
        response
}
