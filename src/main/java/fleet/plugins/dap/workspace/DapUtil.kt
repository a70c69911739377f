package fleet.plugins.dap.workspace

import fleet.api.RpcResult
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackId
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull

// Awaits the adapter's answer; an error answer becomes a failure
internal suspend fun <T, R> CompletableFuture<T>.toDebugQueryResult(transform: suspend (T) -> R): RpcResult<R, DebugQueryFailure> {
  val response = try {
    await()
  }
  catch (e: Exception) {
    return RpcResult.failure(DebugQueryFailure.Failure(e.message))
  }
  return RpcResult.success(transform(response))
}

// The adapter's integer ids stand behind the UIDs
internal fun DebugStackId.getId(): Int? = id.id.toIntOrNull()

internal fun DebugStackFrameId.getId(): Int? = id.id.toIntOrNull()

// The plain values that lsp4j sends as the adapter's launch and attach arguments
internal fun deserializeJsonElement(element: JsonElement): Any? = when (element) {
  is JsonObject -> element.mapValues { (_, value) -> deserializeJsonElement(value) }
  is JsonArray -> element.map(::deserializeJsonElement)
  is JsonNull -> null
  is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.double
}
