// Stands in for Fleet's API: documents, editors and carets.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.util.UID

class DocumentEntity(val documentId: UID, val text: Text)

class EditorEntity(val document: DocumentEntity)

data class Caret(val offset: Long)

data class MultiCaretData(val caretsById: Map<UID, Caret>)

class MultiCaretEntity(val editor: EditorEntity, val primaryCaretId: UID, val multiCaretData: MultiCaretData)

fun lookupDocument(document: FileDescriptor.Document): DocumentEntity? = entity(DocumentEntity::documentId, document.documentId)

val DocumentEntity.editors: List<EditorEntity> get() = entities(EditorEntity::document, this)

val EditorEntity.multiCaretEntity: MultiCaretEntity? get() = entity(MultiCaretEntity::editor, this)
