// Stand-in for fleet.codecache: resolves a barrel's jars to modules and loads them into a ModuleLayer.
package fleet.codecache

import fleet.bundles.BarrelCoordinates
import java.lang.module.Configuration
import java.lang.module.ModuleFinder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class ResolvedBarrel(val modules: List<String>, val modulePath: List<Path>)

data class ModuleInfo(val path: Path)

class CoordinatesResolution {
  suspend fun resolve(coordinates: BarrelCoordinates): Result<ResolvedBarrel> = withContext(Dispatchers.IO) {
    runCatching {
      val modules = coordinates.jars.flatMap { jar ->
        require(Files.exists(jar)) { "barrel jar $jar does not exist" }
        ModuleFinder.of(jar).findAll().map { it.descriptor().name() }.ifEmpty { error("no module in $jar") }
      }
      ResolvedBarrel(modules, coordinates.jars)
    }
  }
}

fun moduleInfos(resolvedBarrel: ResolvedBarrel): Set<ModuleInfo> = resolvedBarrel.modulePath.map(::ModuleInfo).toSet()

fun moduleLayer(parentLayers: List<ModuleLayer>, modulePath: Set<ModuleInfo>): ModuleLayer {
  val finder = ModuleFinder.of(*modulePath.map { it.path }.toTypedArray())
  val roots = finder.findAll().map { it.descriptor().name() }
  val configuration = Configuration.resolve(finder, parentLayers.map { it.configuration() }, ModuleFinder.of(), roots)
  // The kernel's classes come through this loader, so the barrel's modules can see them.
  return ModuleLayer.defineModulesWithOneLoader(configuration, parentLayers, ModuleInfo::class.java.classLoader).layer()
}
