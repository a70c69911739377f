/*
 * Returns the adapter's Capabilities response unchanged, as the transform that toDebugQueryResult
 * needs.
 */
package fleet.plugins.dap.workspace

import org.eclipse.lsp4j.debug.Capabilities

internal class DapDebugBackendServiceLaunchDebugSessionCapabilitiesClosure :
    suspend (Capabilities) -> Capabilities {
    override suspend fun invoke(response: Capabilities): Capabilities =
        response
}
