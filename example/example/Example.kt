/*
 * Turns each argument, split on colons, into a bundle with one barrel at the given path and loads
 * all of them into a new kernel. It then prints every loaded barrel from the kernel's last db.
 * Loading runs in runBlocking with the kernel as its context, so the loading code finds this
 * kernel there. Any exception while parsing or loading prints its message and ends the process
 * with status 1, before anything is printed.
 */
package example

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.byEntityType
import fleet.bundles.BarrelCoordinates
import fleet.bundles.BarrelSelector
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import fleet.codecache.CoordinatesResolution
import fleet.kernel.Kernel
import fleet.kernel.lastKnownDb
import fleet.kernel.module.LoadedBarrelEntity
import fleet.kernel.module.ModuleLayerLoader
import fleet.kernel.module.ResolvedBundlesConfig
import fleet.kernel.module.applyResolvedBundlesConfig
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Loads the bundles given as arguments, `name:version:path/to/barrel.jar[:dep1,dep2]`, and prints
 * each loaded barrel.
 */
fun main(args: Array<String>) {
  val selector = BarrelSelector("example")
  val kernel = Kernel()
  try {
    // An argument with fewer than three parts makes it[1] or p[2] throw, and the catch below
    // reports it.
    val parts = args.map { it.split(':') }
    // A repeated name keeps the version of its last argument, and dependencies take their versions
    // from this map.
    val versions = parts.associate { BundleName(it[0]) to BundleVersion(it[1]) }
    val bundles = parts.map { p ->
      val deps = p.getOrNull(3)?.split(',').orEmpty().map(::BundleName)
      // A dependency that no argument names gets an empty version. For example, "a:1:a.jar
      // b:2:b.jar:a" gives b the dependency a at version 1.
      Bundle(BundleName(p[0]), BundleVersion(p[1]), deps.associateWith { versions[it] ?: BundleVersion("") },
             mapOf(selector to BarrelCoordinates(listOf(Path.of(p[2])))))
    }
    runBlocking(kernel) {
      applyResolvedBundlesConfig(CoordinatesResolution(), ModuleLayerLoader.Production, selector,
                                 ResolvedBundlesConfig(bundles), listOf(ModuleLayer.boot()))
    }
  }
  catch (e: Exception) {
    println(e.message)
    exitProcess(1)
  }
  // This runs after runBlocking returns, so it reads the db that the loading left.
  asOf(kernel.lastKnownDb) {
    byEntityType(LoadedBarrelEntity::class).forEach { barrel ->
      println("${barrel.bundleName} ${barrel.bundleVersion} deps=${barrel.deps.map { it.bundleName }} " +
              "classes=${barrel.contributedEntityClasses.map { it.qualifiedName }} contributions=${barrel.contributions.size}")
    }
  }
}
