package fleet.kernel.module

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.Many
import com.jetbrains.rhizomedb.Unique
import fleet.bundles.Bundle
import fleet.bundles.BundleName
import fleet.bundles.BundleVersion
import kotlin.reflect.KClass

/**
 * A loaded barrel recorded in the db, with its dependencies and the entities it contributed.
 */
interface LoadedBarrelEntity : Entity {
  // name is made unique not to have several modules with the same name
  @Unique
  var bundleName: BundleName

  /**
   * Not unique, so with bundleName unique at most one version of a name is present at a time.
   */
  var bundleVersion: BundleVersion

  /**
   * [bundle] the [Bundle] this barrel is from
   */
  var bundle: Bundle

  /**
   * barrels this barrel depends on
   */
  @CascadeDeleteBy
  @Many
  var deps: Set<LoadedBarrelEntity>

  /**
   * [contributions] which entities this barrel has contributed into the db
   */
  @CascadeDelete
  @Many
  val contributions: Set<Entity>

  /**
   * the set of entity classes which this barrel declares it will contribute to db
   */
  @Many
  var contributedEntityClasses: Set<KClass<out Entity>>

  var moduleLayer: ModuleLayer?

  var error: String?

  @Indexed
  var barrelSource: BarrelSource
}
