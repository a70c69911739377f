// Stands in for Fleet's API: code completion.
package fleet.protocol.code.completion

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.protocol.code.documentation.Documentation
import fleet.rpc.core.RemoteApiDescriptor
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

data class CompletionOptions(val sourcePosition: SourcePosition)

// metadata and items
data class CompletionEventChunk(val events: List<Any>)

interface CompletionMetadata {
  data class Initialized(val sessionId: UID, val sourcePosition: SourcePosition) : CompletionMetadata
}

interface CompletionItem {
  data class Basic(val id: UID,
                   val matchingParts: Set<String>,
                   val textValue: String,
                   val insertText: String?,
                   val dslObject: Any?,
                   val detail: String?,
                   val docs: Documentation?,
                   val hasMore: Boolean,
                   val imports: Set<String>,
                   val insertRangeStart: Int,
                   val completedContentRangeStart: Int,
                   val completedContentRangeEnd: Int) : CompletionItem
}

class InsertionOffsets
class InsertionResult

interface NewPrefixResponse {
  data object Ignore : NewPrefixResponse
}

interface CompletionApi {
  suspend fun getCompletionItems(sessionCancellation: ReceiveChannel<Unit>, options: CompletionOptions): RpcFlow<CompletionEventChunk>?
  suspend fun getDocumentation(fileDescriptor: FileDescriptor, elementId: UID): Documentation?
  suspend fun handleInsert(elementId: UID, fileDescriptor: FileDescriptor, mainCaretOffset: InsertionOffsets, auxiliaryCaretOffsets: List<InsertionOffsets>, completionChar: Char): InsertionResult?
  suspend fun cleanup(sessionId: UID)
  suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult?
  suspend fun handleNewPrefix(sessionId: UID, newCaretPosition: SourcePosition, newPrefix: String): NewPrefixResponse

  companion object : RemoteApiDescriptor<CompletionApi>
}
