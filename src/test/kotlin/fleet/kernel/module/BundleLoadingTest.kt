/*
 * Exercises applyResolvedBundlesConfig end to end. The helpers build real jars that are automatic
 * modules holding the compiled test-barrel classes and a startup-function list. They wrap these
 * jars into Bundles under one BarrelSelector and load them on a fresh Kernel, with the boot layer
 * as parent. The tests then read LoadedBarrelEntity records from the kernel's last known db to
 * check dependency order, layer parenting and contributions, and they check that every failure
 * leaves nothing recorded. The last test calls BarrelLoadAction directly, to see values decoded
 * from JSON and broken entities retracted with log messages.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.attributeOf
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.EntityTypeDefinition
import com.jetbrains.rhizomedb.impl.RTset
import com.jetbrains.rhizomedb.impl.addEntityClass
import com.jetbrains.rhizomedb.partition
import fleet.bundles.BarrelCoordinates
import fleet.bundles.BarrelSelector
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import fleet.codecache.CoordinatesResolution
import fleet.kernel.ExtensionEntity
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.lastKnownDb
import fleet.kernel.module.barrel.NoteEntity
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class BundleLoadingTest {
  private val selector = BarrelSelector("test")

  /** A jar of the automatic module [module]: the classes of the test barrel's package, unless [classes] is false. */
  private fun jar(module: String, startup: String = "", classes: Boolean = true): Path {
    // The package path of the test barrel. It is used both to find the compiled classes and as the
    // entry prefix inside the jar, so the jar keeps the package layout.
    val dir = "fleet/kernel/module/barrel"
    val jar = Files.createTempFile(module, ".jar")
    val manifest = Manifest().apply {
      mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
      // Automatic-Module-Name gives the jar a module name, so it can be resolved in a module layer
      // without a module-info.
      mainAttributes[Attributes.Name("Automatic-Module-Name")] = module
    }
    JarOutputStream(Files.newOutputStream(jar), manifest).use { out ->
      fun put(name: String, bytes: ByteArray) = out.putNextEntry(JarEntry(name)).also { out.write(bytes) }
      // This is the location the test's own NoteEntity class was loaded from. Files.list below
      // needs it to be a directory of class files.
      val compiled = Path.of(NoteEntity::class.java.protectionDomain.codeSource.location.toURI()).resolve(dir)
      if (classes) Files.list(compiled).forEach { put("$dir/${it.fileName}", Files.readAllBytes(it)) }
      // The startup list is written even when empty, so every jar carries a STARTUP_FUNCTION_PATH
      // entry. Each line holds a package, a function and its file name.
      put(STARTUP_FUNCTION_PATH, startup.toByteArray())
    }
    return jar
  }

  /**
   * Every version is "1." plus the name, and each dep is pinned to the version its own bundle
   * gets: bundle("b", jar, "a") depends on a at 1.a. A null jar gives a bundle with no barrel for
   * the selector.
   */
  private fun bundle(name: String, jar: Path?, vararg deps: String) =
    Bundle(BundleName(name), BundleVersion("1.$name"), deps.associate { BundleName(it) to BundleVersion("1.$it") },
           jar?.let { mapOf(selector to BarrelCoordinates(listOf(it))) } ?: emptyMap())

  /**
   * Runs the loading in the kernel's coroutine context, with the boot layer as the only parent
   * layer.
   */
  private fun load(kernel: Kernel, vararg bundles: Bundle) = runBlocking(kernel) {
    applyResolvedBundlesConfig(CoordinatesResolution(), ModuleLayerLoader.Production, selector,
                               ResolvedBundlesConfig(bundles.toList()), listOf(ModuleLayer.boot()))
  }

  @Test
  fun `loads the barrels of a config in dependency order and records them`() {
    val kernel = Kernel()
    // b's jar has no classes, and b depends on both a and c. c has no jar, so c should produce no
    // barrel record.
    val bundleB = bundle("b", jar("test.b", classes = false), "a", "c")
    // b is passed before a, so b's layer having a's layer as parent shows that dependencies are
    // loaded first.
    load(kernel, bundleB, bundle("a", jar("test.a", "fleet.kernel.module.barrel start Barrel.kt")), bundle("c", null))
    asOf(kernel.lastKnownDb) {
      val barrels = byEntityType(LoadedBarrelEntity::class).associateBy { it.bundleName.name }
      assertEquals(setOf("a", "b"), barrels.keys)
      val a = barrels.getValue("a")
      val b = barrels.getValue("b")
      assertEquals(listOf(BundleVersion("1.a"), BundleVersion("1.b")), listOf(a.bundleVersion, b.bundleVersion))
      assertEquals(bundleB, b.bundle)
      assertEquals(listOf(BarrelSource.CONFIG, BarrelSource.CONFIG), listOf(a.barrelSource, b.barrelSource))
      // c yields no barrel, so b's recorded deps hold only a.
      assertEquals(setOf(a), b.deps)
      assertEquals(a.moduleLayer, b.moduleLayer!!.parents().first())
      val note = a.contributedEntityClasses.single()
      assertEquals("fleet.kernel.module.barrel.NoteEntity", note.qualifiedName)
      assertEquals(a.moduleLayer, note.java.module.layer)
      val notes = byEntityType(note)
      // There are three notes: the two that start creates locally, plus the one it creates in the
      // shared partition.
      assertEquals(3, notes.size)
      // The entity that the startup function creates in the shared partition is not a contribution.
      assertEquals(notes.filter { partition(it.eid) == 1 }.toSet(), a.contributions)
      assertEquals(emptySet(), b.contributions)
    }
  }

  @Test
  fun `a dep missing from the config, a failed resolution or a failing startup function stops the loading`() {
    // Each case gets a fresh kernel and must leave no LoadedBarrelEntity, so a failure partway
    // through records nothing. The exception message is returned so the caller can check it.
    fun failure(vararg bundles: Bundle): String {
      val kernel = Kernel()
      val e = assertFails { load(kernel, *bundles) }
      asOf(kernel.lastKnownDb) { assertEquals(emptySet(), byEntityType(LoadedBarrelEntity::class)) }
      return e.message.orEmpty()
    }
    assertEquals("bundle x not found in config!", failure(bundle("a", null, "x")))
    val missing = Path.of("no-such-barrel.jar")
    // a's jar path does not exist, so resolution fails with a message naming that path, and b is
    // never loaded.
    assertTrue(missing.toString() in failure(bundle("a", missing), bundle("b", jar("test.b", classes = false), "a")))
    // The startup line names fail, which throws, so the loading reports that the entry point
    // failed.
    assertTrue(failure(bundle("a", jar("test.a", "fleet.kernel.module.barrel fail Barrel.kt"))).startsWith("Failed to run entry point"))
  }

  @Test
  fun `deserializes JSON-held values and retracts the entities that fail or miss a required attribute`() {
    val logged = ArrayList<String>()
    // BarrelLoadAction logs through the logger named after LoadedBarrelEntity, so a handler on
    // that logger captures its messages. The handler is removed in finally so other tests keep the
    // logger unchanged.
    val logger = Logger.getLogger(LoadedBarrelEntity::class.java.name)
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        logged.add(record.message)
      }

      override fun flush() {}
      override fun close() {}
    }
    logger.addHandler(handler)
    try {
      runBlocking(Kernel()) {
        change {
          // Registers ExtensionEntity's type the way a barrel load would, then takes its
          // extPointName attribute so raw JSON can be written into it.
          val type = DbContext.threadBound.ensureMutable { addEntityClass(EntityTypeDefinition(ExtensionEntity::class)) }
          @Suppress("UNCHECKED_CAST")
          val name = DbContext.threadBound.attributeOf(ExtensionEntity<*, *>::extPointName) as Attribute<Any>
          // The JSON element is stored raw in extPointName through RTset, bypassing the typed
          // setter. values is set only when complete is true, so the incomplete entity is left
          // without values.
          fun ext(json: String, complete: Boolean = true) = new(ExtensionEntity::class) {
            key = 1
            if (complete) values = lazy { emptyList() }
            RTset(this, name.id, Json.parseToJsonElement(json))
          }
          val ok = ext("\"ext\"")
          val broken = ext("[1]")
          val incomplete = ext("\"y\"", complete = false)
          // For entities of the listed type, the action decodes the JSON in the listed attribute.
          // The JSON string becomes "ext", the array fails to decode, and the entity without
          // values is retracted.
          BarrelLoadAction(this, listOf(name), emptyList(), listOf(type))()
          assertEquals("ext", ok.extPointName)
          assertEquals(listOf(true, false, false), listOf(ok, broken, incomplete).map { it.exists() })
        }
      }
    }
    finally {
      logger.removeHandler(handler)
    }
    // There is one log message per rejection, in order: first the decoding failure, then the
    // missing-attribute retraction.
    assertEquals(2, logged.size)
    assertTrue(logged[0].startsWith("Got serialization exception"))
    assertTrue(logged[1].startsWith("Retracting entities missing required attributes"))
  }
}
