// Stand-in for fleet.util.logging: loggers that hand on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

object KLoggers {
  fun logger(c: KClass<*>): KLogger = KLogger(Logger.getLogger(c.java.name))
}

class KLogger(private val logger: Logger) {
  fun error(t: Throwable?, msg: () -> Any?) = log(Level.SEVERE, t, msg)
  fun error(msg: () -> Any?) = log(Level.SEVERE, null, msg)
  fun error(t: Throwable, msg: String) = log(Level.SEVERE, t) { msg }
  fun warn(msg: () -> Any?) = log(Level.WARNING, null, msg)
  fun info(msg: () -> Any?) = log(Level.INFO, null, msg)
  fun trace(msg: () -> Any?) = log(Level.FINEST, null, msg)
  fun trace(t: Throwable, msg: () -> Any?) = log(Level.FINEST, t, msg)

  private fun log(level: Level, t: Throwable?, msg: () -> Any?) {
    if (logger.isLoggable(level)) logger.log(level, msg().toString(), t)
  }
}
