/*
 * Registers the database schema of LoadedBarrelEntity with a SchemaBuilder and returns the factory
 * that creates its entities. The work runs in three passes over the same nine properties. First,
 * each property is linked to an attribute the builder already holds, if there is one. Then each
 * attribute is declared with its name and flags. Last, every attribute id is looked up again and
 * handed to LoadedBarrelEntityGeneratedSchema. Each attribute name is the entity's qualified class
 * name, a slash, and the property name.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

/**
 * Holds no state of its own; everything it reads and writes goes through the SchemaBuilder
 * receiver.
 */
object LoadedBarrelEntityGeneratedRegistrar : SchemaRegistrar {
  /**
   * Runs with the builder as receiver, which is why every RT call passes this; the returned
   * factory carries the attribute ids resolved at the end.
   */
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Recorded before any attribute is looked up or declared.
    RTsuperclass(this, LoadedBarrelEntity::class)
    // When the builder has no attribute for the property yet, RTfindAttribute yields null and the
    // let block is skipped, so this pass only links attributes that already exist and creates
    // none.
    RTfindAttribute(this, LoadedBarrelEntity::bundleName)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::bundleName)
    }
    RTfindAttribute(this, LoadedBarrelEntity::bundleVersion)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::bundleVersion)
    }
    RTfindAttribute(this, LoadedBarrelEntity::bundle)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::bundle)
    }
    RTfindAttribute(this, LoadedBarrelEntity::deps)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::deps)
    }
    RTfindAttribute(this, LoadedBarrelEntity::contributions)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::contributions)
    }
    RTfindAttribute(this, LoadedBarrelEntity::contributedEntityClasses)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::contributedEntityClasses)
    }
    RTfindAttribute(this, LoadedBarrelEntity::moduleLayer)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::moduleLayer)
    }
    RTfindAttribute(this, LoadedBarrelEntity::error)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::error)
    }
    // barrelSource is linked last here yet declared first below; the declaration pass follows the
    // alphabetical order of the property names, this pass does not.
    RTfindAttribute(this, LoadedBarrelEntity::barrelSource)?.let {
      RTaddPropertyToAttribute(this, it, LoadedBarrelEntity::barrelSource)
    }
    // barrelSource is the only indexed attribute. Like the three bundle
    // attributes, it is required.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::barrelSource,
      "fleet.kernel.module.LoadedBarrelEntity/barrelSource",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = true,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = true,
        almostUnique = false
      )
    )
    // bundle is single-valued and required and has no index, uniqueness or cascade flag.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::bundle,
      "fleet.kernel.module.LoadedBarrelEntity/bundle",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = true,
        almostUnique = false
      )
    )
    // bundleName is the only attribute declared unique.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::bundleName,
      "fleet.kernel.module.LoadedBarrelEntity/bundleName",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = false,
        unique = true,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = true,
        almostUnique = false
      )
    )
    // bundleVersion has the same flags as bundle; with bundleName and barrelSource these are the
    // four required attributes.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::bundleVersion,
      "fleet.kernel.module.LoadedBarrelEntity/bundleVersion",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = true,
        almostUnique = false
      )
    )
    // contributedEntityClasses is many-valued, not a ref and not required.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::contributedEntityClasses,
      "fleet.kernel.module.LoadedBarrelEntity/contributedEntityClasses",
      RTSchemaConstructor(
        cardinalityMany = true,
        ref = false,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = false,
        almostUnique = false
      )
    )
    // contributions is a many-valued ref, and it is the only attribute with cascadeDelete.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::contributions,
      "fleet.kernel.module.LoadedBarrelEntity/contributions",
      RTSchemaConstructor(
        cardinalityMany = true,
        ref = true,
        indexed = false,
        unique = false,
        cascadeDelete = true,
        cascadeDeleteBy = false,
        required = false,
        almostUnique = false
      )
    )
    // deps is a many-valued ref, and it is the only attribute with cascadeDeleteBy.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::deps,
      "fleet.kernel.module.LoadedBarrelEntity/deps",
      RTSchemaConstructor(
        cardinalityMany = true,
        ref = true,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = true,
        required = false,
        almostUnique = false
      )
    )
    // error and moduleLayer are the only single-valued attributes that are optional, and all their
    // other flags are false.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::error,
      "fleet.kernel.module.LoadedBarrelEntity/error",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = false,
        almostUnique = false
      )
    )
    // moduleLayer has the same flags as error.
    RTdeclareAttribute(
      this,
      LoadedBarrelEntity::moduleLayer,
      "fleet.kernel.module.LoadedBarrelEntity/moduleLayer",
      RTSchemaConstructor(
        cardinalityMany = false,
        ref = false,
        indexed = false,
        unique = false,
        cascadeDelete = false,
        cascadeDeleteBy = false,
        required = false,
        almostUnique = false
      )
    )
    // Each id is looked up again after the declarations above, and the !! turns a null lookup into
    // a NullPointerException, so registration fails if any of the nine properties still has no
    // attribute here. A new attribute needs a link, a declaration, and a matching parameter on
    // LoadedBarrelEntityGeneratedSchema.
    return LoadedBarrelEntityGeneratedSchema(
      barrelSourceAttr = RTfindAttribute(this, LoadedBarrelEntity::barrelSource)!!,
      bundleAttr = RTfindAttribute(this, LoadedBarrelEntity::bundle)!!,
      bundleNameAttr = RTfindAttribute(this, LoadedBarrelEntity::bundleName)!!,
      bundleVersionAttr = RTfindAttribute(this, LoadedBarrelEntity::bundleVersion)!!,
      contributedEntityClassesAttr = RTfindAttribute(this, LoadedBarrelEntity::contributedEntityClasses)!!,
      contributionsAttr = RTfindAttribute(this, LoadedBarrelEntity::contributions)!!,
      depsAttr = RTfindAttribute(this, LoadedBarrelEntity::deps)!!,
      errorAttr = RTfindAttribute(this, LoadedBarrelEntity::error)!!,
      moduleLayerAttr = RTfindAttribute(this, LoadedBarrelEntity::moduleLayer)!!
    )
  }
}
