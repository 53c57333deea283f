/*
 * Checks collectEntrypointFunctions against a startup list written to a temporary directory, which
 * a child of the test's class loader serves.
 */
package fleet.kernel.module

import java.net.URLClassLoader
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.reflect.jvm.javaMethod
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Top-level functions that the startup lines refer to. overloaded has two overloads, so a line
 * naming it matches no single function.
 */
fun sampleStart() {}
fun overloaded() {}
fun overloaded(x: Int) = x

class EntrypointFunctionsTest {
  private val sample = "fleet.kernel.module sampleStart EntrypointFunctionsTest.kt"

  private fun loaderWith(vararg lines: String): ClassLoader {
    val dir = Files.createTempDirectory("entrypoints")
    dir.resolve(STARTUP_FUNCTION_PATH).apply { parent.createDirectories() }.writeText(lines.joinToString("\n"))
    return URLClassLoader(arrayOf(dir.toUri().toURL()), javaClass.classLoader)
  }

  @Test
  fun `skips lines that can't be loaded and keeps only the packages of the prefixes`() {
    // Only the last line resolves. The others lack a file name, name an unknown file or function,
    // name an overloaded function, or are blank.
    val loader = loaderWith(
      "fleet.kernel.module sampleStart",
      "fleet.kernel.module sampleStart NoSuchFile.kt",
      "fleet.kernel.module noSuchFunction EntrypointFunctionsTest.kt",
      "fleet.kernel.module overloaded EntrypointFunctionsTest.kt",
      "",
      sample,
    )
    assertEquals(listOf(::sampleStart.javaMethod), collectEntrypointFunctions(loader))
    // A function is kept when its package starts with any given prefix, so fleet.kernel keeps it
    // and fleet.kernel.rete matches nothing.
    assertEquals(listOf(::sampleStart.javaMethod), collectEntrypointFunctions(loader, "other", "fleet.kernel"))
    assertEquals(emptyList(), collectEntrypointFunctions(loader, "fleet.kernel.rete"))
  }
}
