/*
 * Loads a bundle's resolved barrel into a fresh module layer and records it as a loaded barrel
 * entity. It waits for barrel resolution, takes the module layer of each dependency barrel, and
 * stacks the new layer over those plus the parent layers. Entity classes and entrypoint methods
 * are then gathered from every listed module and stored inside one change.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.collectEntityClasses

import fleet.bundles.Bundle
import fleet.codecache.ResolvedBarrel
import fleet.codecache.moduleInfos
import fleet.kernel.change

import java.lang.reflect.Method

import kotlinx.coroutines.Deferred

internal suspend fun loadBundleBarrel(
  resolvedBarrelDeferred: Deferred<Result<ResolvedBarrel>>,
  depLoadedBarrels: List<LoadedBarrelEntity>,
  moduleLayerLoader: ModuleLayerLoader,
  parentLayers: List<ModuleLayer>,
  bundle: Bundle,
  barrelSource: BarrelSource,
): LoadedBarrelEntity {
  // A failed resolution is rethrown here, before any layer is built.
  val resolvedBarrel = resolvedBarrelDeferred.await().getOrThrow()
  // Throws IllegalArgumentException if any dependency barrel has no module layer.
  val depLayers = depLoadedBarrels.map { loadedBarrelEntity ->
    requireNotNull(loadedBarrelEntity.moduleLayer) { "dependency ${loadedBarrelEntity.bundleName} has failed" }
  }
  val modulePath = moduleInfos(resolvedBarrel)
  val moduleLayer = moduleLayerLoader.moduleLayer(depLayers + parentLayers, modulePath)
  val modules = resolvedBarrel.modules.map { moduleName ->
    val module = moduleLayer.findModule(moduleName)
    // Each module name the barrel lists must resolve in the new layer, or loading stops with
    // IllegalStateException.
    if (module.isEmpty) error("module $moduleName not found in ${resolvedBarrel.modulePath}")
    module.get()
  }
  val entityClasses = modules.flatMap { module ->
    collectEntityClasses(module)
  }
  val entrypointFunctions: List<Method> = modules.flatMap { collectEntrypointFunctions(it) }
  return change {
    loadBarrel(bundle, entityClasses, entrypointFunctions, moduleLayer, barrelSource)
  }
}
