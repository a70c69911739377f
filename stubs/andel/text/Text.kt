// Stands in for Fleet's API: a document's text.
package andel.text

class Text(private val string: String) {
  fun view(): Text = this

  override fun toString(): String = string
}

data class TextLine(val lineNumber: Int, val fromChar: Int)

fun Text.charSequence(): CharSequence = toString()

fun Text.textLineAtOffset(offset: Int): TextLine {
  val before = toString().substring(0, offset)
  return TextLine(before.count { it == '\n' }, before.lastIndexOf('\n') + 1)
}
