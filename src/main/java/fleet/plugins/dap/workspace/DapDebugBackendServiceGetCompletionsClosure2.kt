/*
 * Maps a debug adapter's completions response into a completion flow that emits a single chunk.
 * One random session id is made per response and paired with the source position as metadata,
 * which sits first in the chunk, ahead of one item per target.
 */
package fleet.plugins.dap.workspace

import fleet.api.SourcePosition
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.flow.flowOf
import org.eclipse.lsp4j.debug.CompletionsResponse

internal class DapDebugBackendServiceGetCompletionsClosure2(
    private val sourcePosition: SourcePosition,
    private val column: Long,
) : suspend (CompletionsResponse) -> RpcFlow<CompletionEventChunk> {
    override suspend fun invoke(response: CompletionsResponse): RpcFlow<CompletionEventChunk> {
        val sessionId = UID.random()
        val metadata = CompletionMetadata.Initialized(sessionId, sourcePosition)
        return response.targets.map {
            // Each target matches on its insert text, or on its label when that is null; adapter
            // columns are shifted down by one, so a start of 5 becomes offset 4.
            CompletionItem.Basic(
                id = UID.random(),
                matchingParts = setOf(it.text ?: it.label),
                textValue = it.label,
                insertText = it.text,
                dslObject = null,
                detail = it.detail,
                docs = null,
                hasMore = false,
                imports = emptySet(),
                // Falls back to the request column when the adapter gives no start
                insertRangeStart = it.start?.minus(1) ?: column.toInt().minus(1),
                completedContentRangeStart = 0,
                completedContentRangeEnd = 0,
            )
        }.let { flowOf(CompletionEventChunk(listOf(metadata) + it)) }.toRpc()
    }
}
