/*
 * Builds a ModuleLayer from parent layers and modules: Production delegates to the codecache
 * moduleLayer function, and Test ignores both arguments and returns the boot layer.
 */
package fleet.kernel.module

import fleet.codecache.ModuleInfo
import fleet.codecache.moduleLayer

fun interface ModuleLayerLoader {
  fun moduleLayer(parentLayers: List<ModuleLayer>, modulePath: Set<ModuleInfo>): ModuleLayer

  companion object {
    val Production = ModuleLayerLoader { parentLayers, modulePath -> moduleLayer(parentLayers, modulePath) }
    val Test = ModuleLayerLoader { _, _ -> ModuleLayer.boot() }
  }
}
