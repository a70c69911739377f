// Stands in for Fleet's API: a logger writing to stderr; trace and debug only with -Dfleet.log.debug.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  private val verbose = System.getProperty("fleet.log.debug") != null

  fun trace(message: String) = debug { message }

  fun trace(message: () -> String) = debug(message)

  fun debug(message: () -> String) {
    if (verbose) print("DEBUG", message())
  }

  fun warn(message: () -> String) = print("WARN", message())

  fun error(t: Throwable, message: () -> String) {
    print("ERROR", message())
    t.printStackTrace()
  }

  private fun print(level: String, message: String) = System.err.println("$level $name: $message")
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger(owner.qualifiedName.toString())
}
