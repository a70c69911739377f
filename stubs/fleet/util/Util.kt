// Stands in for Fleet's API: ids and collection helpers.
package fleet.util

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class UID(val id: String) {
  companion object {
    fun fromString(id: String) = UID(id)

    fun random() = UID(UUID.randomUUID().toString())
  }
}

fun <T> List<T>.singleOrNullOrThrow(): T? = if (isEmpty()) null else single()
