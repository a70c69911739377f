/*
 * Claims a document for this plug-in only when a debug console document entity carries that same
 * document id; any other document gives false.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.common.document.DocumentEntity

// The workspace serves the debug console documents
internal object DapProjectRootsHookApiGetDocumentStatusesClosure2 : (DocumentEntity) -> Boolean {
  override fun invoke(document: DocumentEntity): Boolean =
    entityOnNonUniqueAttribute(DebugConsoleDocumentEntity.documentIdAttr, document.documentId) != null
}
