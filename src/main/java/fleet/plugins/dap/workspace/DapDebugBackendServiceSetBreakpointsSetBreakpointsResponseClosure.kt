/*
 * Returns the adapter's SetBreakpointsResponse unchanged, as the transform argument that
 * toDebugQueryResult requires.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.SetBreakpointsResponse

internal class DapDebugBackendServiceSetBreakpointsSetBreakpointsResponseClosure :
    suspend (SetBreakpointsResponse) -> SetBreakpointsResponse {
    override suspend fun invoke(response: SetBreakpointsResponse): SetBreakpointsResponse =
        response
}
