/*
 * Loads bundle barrels into the thread-bound database and unloads them again.
 * applyResolvedBundlesConfig starts concurrent barrel resolution for every bundle, orders the
 * bundles so dependencies come first, then loads each one that has a barrel; the load goes through
 * loadBundle to loadBundleBarrel. loadBarrel registers shared and local entity types, creates
 * entity factories and deserializes and validates attribute values through BarrelLoadAction. It
 * then creates the LoadedBarrelEntity and runs entrypoints inside withBarrel, which records the
 * entities created there as contributions. Unloading retracts dependants before the barrel itself.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.IndexQuery
import com.jetbrains.rhizomedb.MissingRequiredAttribute
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.collectingNovelty
import com.jetbrains.rhizomedb.displayDatom
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import com.jetbrains.rhizomedb.message
import com.jetbrains.rhizomedb.partition
import com.jetbrains.rhizomedb.queryIndex
import com.jetbrains.rhizomedb.impl.EntityTypeDefinition
import com.jetbrains.rhizomedb.impl.MetaSchema
import com.jetbrains.rhizomedb.impl.addEntityClass
import com.jetbrains.rhizomedb.impl.entity

import fleet.bundles.BarrelSelector
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import fleet.codecache.CoordinatesResolution
import fleet.codecache.ResolvedBarrel
import fleet.kernel.ChangeScope
import fleet.kernel.change
import fleet.kernel.isShared
import fleet.kernel.serialization
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger

import java.lang.reflect.Method

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Scans the column index of each given attribute and keeps only values that are
 * DeserializationProblem instances; the safe cast drops every other value, and an empty attribute
 * list gives an empty result.
 */
fun DbContext<out Q>.deserializationProblems(attrs: Iterable<Attribute<*>>) = attrs.flatMap { attr ->
  with(attr) {
    this@deserializationProblems.queryIndex(IndexQuery.Column(attr)).mapNotNull { it.v as? DeserializationProblem }
  }
}

@OptIn(SagaUnsafeSharedEntity::class)
fun ChangeScope.loadBarrel(bundle: Bundle,
                           entityClasses: List<EntityTypeDefinition>,
                           entrypointFunctions: List<Method>,
                           moduleLayer: ModuleLayer,
                           barrelSource: BarrelSource): LoadedBarrelEntity {
  return span("loading barrel for ${bundle.name}") {
    // Shared types are registered through shared(...) before the thread-bound database is made
    // mutable; the result is later concatenated with the local entity types.
    val sharedEntityTypes = shared(SharedEntityTypes(entityClasses))

    DbContext.threadBound.ensureMutable {
      // Only non-shared classes are added locally; addEntityClass returns the entity-type entity
      // used below.
      val localEntityTypes = entityClasses
        .filter { !it.kClass.isShared }
        .map { addEntityClass(it) }

      // only local entity types that already have entities
      val populatedLocalEntityTypes = with(DbContext.threadBound) {
        localEntityTypes.filter {
          // A LookupMany on the entity type attribute is non-empty exactly when some entity of
          // this type already exists.
          queryIndex(IndexQuery.LookupMany(MetaSchema.Entity.type, it)).isNotEmpty()
        }
      }
      // Factories are created up front only for shared types and populated local types; local
      // types with no entities are skipped here.
      span("getOrCreateEntityFactory for populated entity types") {
        (sharedEntityTypes + populatedLocalEntityTypes).forEach { entityType ->
          this@loadBarrel.getOrCreateEntityFactory(entityType)
        }
      }

      // Collects every non-reference attribute of all shared and local types; these values are
      // passed on for deserialization.
      val attrsToDeserialize = with(DbContext.threadBound) {
        (sharedEntityTypes + localEntityTypes).flatMap { entityType ->
          getMany(entityType, MetaSchema.EntityType.attrs)
            .map { Attribute<Any>(it) }
            .filter { !it.schema.isRef }
        }
      }
      span("deserialize attrs and validate schema") {
        // Runs after all types are registered and before the barrel entity exists, so it sees the
        // database without this barrel's contributions.
        BarrelLoadAction(this@loadBarrel, attrsToDeserialize, sharedEntityTypes, localEntityTypes)()
      }

      val loadedBarrelEntity = this@loadBarrel.new(LoadedBarrelEntity::class, LoadedBarrelEntityInit(bundle, moduleLayer, barrelSource, entityClasses))
      // Entrypoints run inside withBarrel, so entities they create become contributions of the new barrel.
      this@loadBarrel.withBarrel(loadedBarrelEntity, EntrypointRunner(entrypointFunctions))
      // Returned through ensureMutable and span as the result of loadBarrel.
      loadedBarrelEntity
    }
  }
}

fun DbContext<out Q>.reportDeserializationProblems(problems: List<DeserializationProblem>, kLogger: KLogger) {
  problems.forEach { deserializationProblem ->
    val exception = (deserializationProblem as? DeserializationProblem.Exception)?.throwable
    // The throwable is attached only for the Exception variant; for the other variants it is null
    // and only the message is logged.
    kLogger.error(exception) {
      when (deserializationProblem) {
        is DeserializationProblem.Exception -> "Got serialization exception"
        is DeserializationProblem.GotNull -> "Got null"
        is DeserializationProblem.Unexpected -> "Not a json element"
      } + ", datom: " + displayDatom(deserializationProblem.datom)
    }
  }
}

fun DbContext<out Q>.reportSchemaProblems(problems: List<MissingRequiredAttribute>, kLogger: KLogger) {
  // An empty list logs nothing; otherwise a single error lists each message on its own line.
  if (problems.isNotEmpty()) {
    kLogger.error {
      problems.joinToString(
        separator = "\n",
        prefix = "Retracting entities missing required attributes:\n"
      ) { message(it) }
    }
  }
}

/**
 * Runs [body] and records the entities it creates (outside partition 2) as contributions of [owner].
 */
@OptIn(SagaUnsafeSharedEntity::class)
fun <T> ChangeScope.withBarrel(owner: LoadedBarrelEntity, body: ChangeScope.() -> T): T {
  return DbContext.threadBound.ensureMutable {
    // Entity ids gathered by the novelty callback while body runs.
    val extensions = ArrayList<Long>()
    val dbʹ: Q = impl.collectingNovelty {
      // An added type datom marks a newly created entity; entities in partition 2 are skipped.
      if (it.added && it.attr == MetaSchema.Entity.type && partition(it.eid) != 2) {
        extensions.add(it.eid)
      }
    }
    // alter runs body against the collecting database, so only changes made inside body are
    // observed.
    val res = alter(dbʹ) { this@withBarrel.body() }

    // Contributions are added after body returns, outside the collecting database; ids for which
    // entity returns null are dropped.
    extensions.mapNotNull { entity(it) }.forEach { owner.add(LoadedBarrelEntity::contributions, it) }
    res
  }
}

/**
 * Tear down loaded barrel and all of its dependants.
 */
@OptIn(SagaUnsafeSharedEntity::class)
private suspend fun unloadBarrelWithDependants(barrel: LoadedBarrelEntity) {
  // A barrel already retracted, for example one reached through two dependants, returns at once,
  // so repeated visits are harmless.
  if (!barrel.exists()) {
    return
  }
  // Dependants are barrels whose deps include this one; each is unloaded recursively before this
  // barrel is retracted.
  val allDependants = lookup(LoadedBarrelEntity::deps, barrel).toHashSet()
  allDependants.forEach {
    unloadBarrelWithDependants(it)
  }
  change {
    span("unloading ${barrel.bundleName}") {
      barrel.retract()
    }
  }
  // Invalidation runs once for every barrel actually retracted, including each recursive one.
  serialization().invalidate()
}

/**
 * - Sort the given list of bundles topologically by their dependencies so that dependencies appear before dependants in the list.
 * - Every dependency must be present in the list, otherwise [IllegalArgumentException] is thrown.
 */
private fun List<BundleWithResolvedBarrel>.topoSorted(): List<BundleWithResolvedBarrel> {
  // On duplicate bundle names, associateBy keeps the last entry.
  val barrelsByName = associateBy { it.bundle.name }

  // times holds post-order finishing numbers. For example, if A depends on B and B on C, dfs(A)
  // assigns C=0, B=1, A=2, so the result is C, B, A.
  val times = HashMap<BundleName, Int>()
  var cnt = 0

  fun barrelByName(name: BundleName): BundleWithResolvedBarrel {
    return barrelsByName[name] ?: throw IllegalArgumentException("bundle $name not found in config!")
  }

  fun dfs(name: BundleName) {
    // Names that already have a number are skipped, so a shared dependency is visited and listed
    // only once.
    if (times[name] == null) {
      barrelByName(name).bundle.deps.keys.forEach {
        dfs(it)
      }
      times[name] = cnt++
    }
  }

  forEach {
    dfs(it.bundle.name)
  }

  // Dependencies found through deps are also included, so every dependency of the list must itself
  // be in the list.
  return times.entries.sortedBy { (_, v) -> v }.map { (name, _) -> barrelByName(name) }
}

/**
 * One async resolution starts per bundle that has a barrel for the selector; the others get a null
 * Deferred. All resolutions run concurrently in the receiver scope.
 */
private fun CoroutineScope.resolveBarrels(coordinatesResolution: CoordinatesResolution,
                                          bundlesToLoad: List<Bundle>,
                                          barrelSelector: BarrelSelector): List<BundleWithResolvedBarrel> = bundlesToLoad.map { bundle ->
  val barrelDeferred = bundle.barrels[barrelSelector]
                         ?.let {
                           async {
                             spannedScope("resolving barrel ${bundle.name}") {
                               coordinatesResolution.resolve(it)
                             }
                           }
                         }
  BundleWithResolvedBarrel(bundle, barrelDeferred)
}

suspend fun applyResolvedBundlesConfig(coordinatesResolution: CoordinatesResolution,
                                       moduleLayerLoader: ModuleLayerLoader,
                                       barrelSelector: BarrelSelector,
                                       bundlesConfig: ResolvedBundlesConfig,
                                       parentLayers: List<ModuleLayer>) {
  spannedScope("applying bundle config") {
    // All resolutions are launched before sorting, so downloads overlap while loading proceeds in
    // dependency order.
    val resolvedBundlesToLoad = resolveBarrels(coordinatesResolution, bundlesConfig.bundles, barrelSelector).topoSorted()

    resolvedBundlesToLoad.forEach { (bundle, resolvedBarrelDeferred) ->
      if (resolvedBarrelDeferred != null) {
        loadBundle(bundle, bundle.name, bundle.version, resolvedBarrelDeferred, moduleLayerLoader, BarrelSource.CONFIG, parentLayers)
      }
    }
  }
}

private suspend fun loadBundle(bundle: Bundle,
                               bundleName: BundleName,
                               bundleVersion: BundleVersion,
                               resolvedBarrelDeferred: Deferred<Result<ResolvedBarrel>>,
                               moduleLayerLoader: ModuleLayerLoader,
                               barrelSource: BarrelSource,
                               parentLayers: List<ModuleLayer>): LoadedBarrelEntity =
  spannedScope("loading Bundle ${bundleName.name}") {
    // A failed resolution is rethrown there, which stops the rest of the config from loading.
    val depLoadedBarrels = bundle.deps.keys.mapNotNull { lookupOne(LoadedBarrelEntity::bundleName, it) }
    loadBundleBarrel(resolvedBarrelDeferred, depLoadedBarrels, moduleLayerLoader, parentLayers, bundle, barrelSource)
  }
