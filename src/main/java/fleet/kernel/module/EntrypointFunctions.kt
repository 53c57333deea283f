/*
 * Finds startup functions listed in a text resource and loads each one as a reflective Method.
 * Each non-blank line names a package, a function and a source file. loadEntryPoint turns the file
 * name into its Kotlin file-facade class, loads that class and picks the method with the given
 * name. Failures are logged and dropped, so callers receive only the methods that loaded. The
 * overloads differ only in where the resource is read: one module, every module of a layer, or
 * every copy visible to a class loader.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entrypoint
import fleet.util.logging.KLoggers
import java.lang.reflect.Method

private val logger by lazy { KLoggers.logger(Entrypoint::class) }

const val STARTUP_FUNCTION_PATH = "META-INF/listOfStartupFunctions.txt"

fun collectEntrypointFunctions(layer: ModuleLayer): List<Method> =
  layer.modules().flatMap { collectEntrypointFunctions(it) }

fun collectEntrypointFunctions(module: Module): List<Method> =
  module.getResourceAsStream(STARTUP_FUNCTION_PATH)
    ?.let {
      it.bufferedReader().readLines()
        .filterNot { it.isBlank() }
        .mapNotNull { loadEntryPoint(module.classLoader, it) }
    } ?: emptyList()

// description has the form "<package> <function name> <source file name>"
fun loadEntryPoint(
  classLoader: ClassLoader,
  description: String,
  vararg prefixes: String,
): Method? =
  try {
    // Fewer than three space-separated parts makes destructuring throw, which the catch turns into
    // null; any extra parts are ignored.
    val (pack, methodName, sourceName) = description.split(' ')
    // With no prefixes, every package is accepted.
    if (prefixes.isEmpty() || prefixes.any(pack::startsWith)) {
      // single throws when no declared method, or more than one, has this name; that also ends in
      // the catch.
      classLoader.loadClass("$pack.${fileNameToJavaClass(sourceName)}").declaredMethods.single { it.name == methodName }
    }
    else null
  } catch (x: Throwable) {
    logger.error(x) { "failed to load entry point $description" }
    null
  }

fun collectEntrypointFunctions(
  classLoader: ClassLoader,
  vararg prefixes: String,
): List<Method> {
  val descriptions = classLoader.getResources(STARTUP_FUNCTION_PATH).toList()
    .flatMap { it.readText().lines() }
    .filterNot { it.isBlank() }

  return descriptions
    .mapNotNull { loadEntryPoint(classLoader, it, *prefixes) }
}

// "foo.kt" -> "FooKt"
private fun fileNameToJavaClass(file: String): String {
  // Drops the last three characters, so for "a.kt" the result is "AKt".
  return file[0].uppercase() + file.substring(1, file.length - 3) + "Kt"
}
