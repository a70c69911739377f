/*
 * Serializable start request: which adapter to use, launch or attach, the adapter's arguments as
 * one JSON string, and an optional parentOutput.
 */
package fleet.plugins.dap.common.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
enum class RequestType { Launch, Attach }

@Serializable
data class StartSessionParameters(
  val adapterId: String,
  val requestType: RequestType,
  val dapParametersJson: String,
  val parentOutput: UID? = null,
)
