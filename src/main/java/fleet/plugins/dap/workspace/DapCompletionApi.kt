/*
 * Supplies code completion for debug console documents by delegating to DapDebugBackendService.
 * Completion is attempted only when the position's file is a document that has a
 * DebugConsoleDocumentEntity linked to a debug session; any other case yields null. The other
 * CompletionApi operations do nothing: documentation, insertion and statement completion return
 * null, and prefix changes are ignored.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.protocol.code.documentation.Documentation
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import fleet.util.logging.KLoggers

import kotlinx.coroutines.channels.ReceiveChannel

private val logger = KLoggers.logger(DapCompletionApi::class)

class DapCompletionApi(val dapDebugBackendService: DapDebugBackendService) : CompletionApi {

  override suspend fun getCompletionItems(sessionCancellation: ReceiveChannel<Unit>,
                                          options: CompletionOptions): RpcFlow<CompletionEventChunk>? {
    logger.debug { "Calling completion at ${options.sourcePosition}" }
    val file = options.sourcePosition.file
    // Only in-memory documents can be console documents; other file kinds get no completions.
    if (file is FileDescriptor.Document) {
      // Finds the console entity whose documentId attribute matches this document, or null if none
      // does.
      val consoleDocument = entityOnNonUniqueAttribute(DebugConsoleDocumentEntity.documentIdAttr, file.documentId)
      if (consoleDocument != null) {
        // A console with no debug session entity yields null; otherwise the session's id selects
        // where the backend service evaluates completions.
        return consoleDocument.debugSessionEntity?.let { dapDebugBackendService.getCompletions(file, options.sourcePosition, it.debugSessionId) }
      }
    }
    return null
  }

  override suspend fun getDocumentation(fileDescriptor: FileDescriptor,
                                        elementId: UID): Documentation? {
    return null
  }

  override suspend fun handleInsert(elementId: UID,
                                    fileDescriptor: FileDescriptor,
                                    mainCaretOffset: InsertionOffsets,
                                    auxiliaryCaretOffsets: List<InsertionOffsets>,
                                    completionChar: Char): InsertionResult? {
    return null
  }

  override suspend fun cleanup(sessionId: UID) {
  }

  override suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult? {
    return null
  }

  override suspend fun handleNewPrefix(sessionId: UID, newCaretPosition: SourcePosition, newPrefix: String): NewPrefixResponse {
    // New prefixes are always ignored.
    return NewPrefixResponse.Ignore
  }
}
