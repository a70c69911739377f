// Stands in for Fleet's API: a job that ends with the block that uses it.
package fleet.util.async

import kotlinx.coroutines.Job

inline fun <T> Job.use(block: (Job) -> T): T = try {
  block(this)
} finally {
  cancel()
}
