/*
 * Two tests, each on a new kernel, make entities in changes and then read them back with asOf on
 * the kernel's last db. The first checks that every entity type is built through its generated
 * impl, that the values set in new come back, and that an extension is found by its point name.
 * The second checks that a duplicate bundle name fails and leaves the db as it was, that deleting
 * a parent retracts its relation and child, that the clock singleton reads back, and which
 * required attributes an entity lacks.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entityTypeForClass
import com.jetbrains.rhizomedb.getOne
import com.jetbrains.rhizomedb.impl.MetaSchema
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import com.jetbrains.rhizomedb.missingRequiredAttrs
import com.jetbrains.rhizomedb.singleton
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import fleet.kernel.module.*
import fleet.kernel.rebase.ClientClock
import fleet.kernel.rebase.WorkspaceClockEntity
import fleet.kernel.rebase.WorkspaceClockEntityGeneratedImpl
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class EntityTypesTest {
  private val clock = ClientClock(mapOf(UID("w") to 1L))
  /**
   * Requests are made inside shared, so they go to the shared partition.
   */
  private fun ChangeScope.request(name: String) = shared { new(BarrelReloadRequest::class) { bundleName = BundleName(name) } }

  @Test
  fun `an entity of each type reads back through its generated impl and an extension is found by its point name`() {
    val kernel = Kernel()
    val name = BundleName("b")
    val bundle = Bundle(name, BundleVersion("1"), emptyMap(), emptyMap())
    val config = ResolvedBundlesConfig(listOf(bundle))
    runBlocking(kernel) {
      change {
        new(ExtensionEntity::class) { extPointName = "x"; key = 1; values = lazyOf(listOf(2)) }
        new(ExtensionEntity::class) { extPointName = "y"; key = 3; values = lazyOf(emptyList()) }
        new(WorkspaceClockEntity::class) { clock = this@EntityTypesTest.clock }
        new(AppliedBundleConfig::class) { bundleConfig = config }
        new(LoadedBarrelEntity::class) { bundleName = name; bundleVersion = bundle.version; this.bundle = bundle; barrelSource = BarrelSource.SHIP }
        val req = request("b")
        shared { new(SharedRetractionRelation::class) { parent = req } }
      }
    }
    asOf(kernel.lastKnownDb) {
      val ext = lookup(ExtensionEntity<*, *>::extPointName, "x").single()
      val req = singleton(BarrelReloadRequest::class)
      val rel = singleton(SharedRetractionRelation::class)
      val all = listOf(ext, singleton(WorkspaceClockEntity::class), singleton(AppliedBundleConfig::class), singleton(LoadedBarrelEntity::class), req, rel)
      assertEquals(listOf(ExtensionEntityGeneratedImpl::class, WorkspaceClockEntityGeneratedImpl::class, AppliedBundleConfigGeneratedImpl::class,
                          LoadedBarrelEntityGeneratedImpl::class, BarrelReloadRequestGeneratedImpl::class, SharedRetractionRelationGeneratedImpl::class),
                   all.map { it::class })
      assertEquals(listOf(1, listOf(2), clock, config, bundle, BarrelSource.SHIP, name, req, null),
                   listOf(ext.key, ext.values.value, singleton(WorkspaceClockEntity::class).clock, singleton(AppliedBundleConfig::class).bundleConfig,
                          singleton(LoadedBarrelEntity::class).bundle, singleton(LoadedBarrelEntity::class).barrelSource, req.bundleName, rel.parent, rel.child))
      // Two distinct uids show that each durable entity gets its own random uid in new.
      assertEquals(2, setOf(req.uid, rel.uid).size)
    }
  }

  @Test
  fun `unique names, cascading retraction, the clock singleton and required attributes`() {
    val kernel = Kernel()
    runBlocking(kernel) {
      val (a, b) = change { request("a") to request("b") }
      val before = kernel.lastKnownDb
      // A second request named "a" is expected to fail, since a request's bundle name must be
      // unique.
      assertFails { change { request("a") } }
      // changeSuspend swaps the db only when the body returns, so after the failure the very same
      // db object is expected.
      assertSame(before, kernel.lastKnownDb)
      val c = change {
        shared { new(SharedRetractionRelation::class) { parent = a; child = b } }
        new(WorkspaceClockEntity::class) { clock = this@EntityTypesTest.clock }
        request("c")
      }
      asOf(kernel.lastKnownDb) {
        assertEquals(a, lookupOne(BarrelReloadRequest::bundleName, BundleName("a")))
        assertEquals(clock, WorkspaceClockEntity.clientClock)
      }
      val bare = change {
        delete(a)
        new(LoadedBarrelEntity::class) { bundleName = BundleName("n") }
      }
      asOf(kernel.lastKnownDb) {
        // After deleting a, only c is expected to remain: b, the child of the relation with a,
        // goes too, and so does the relation itself.
        assertEquals(setOf(c), byEntityType(BarrelReloadRequest::class))
        assertEquals(emptySet(), byEntityType(SharedRetractionRelation::class))
        with(DbContext.threadBound) {
          val missing = missingRequiredAttrs(bare.eid, entityTypeForClass(LoadedBarrelEntity::class)!!)
          // An ident has the form "type/name", so the text after '/' is the property name. bare
          // set only bundleName, so the other three required attributes are expected to be
          // missing.
          assertEquals(setOf("barrelSource", "bundle", "bundleVersion"), missing.map { getOne(it.attr.id, MetaSchema.ident)!!.substringAfter('/') }.toSet())
        }
      }
    }
  }
}
