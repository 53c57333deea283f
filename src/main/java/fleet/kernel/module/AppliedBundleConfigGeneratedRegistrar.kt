/*
 * Registers the entity's schema. It names the supertype and binds the property to an existing
 * attribute if one is found. It then declares the attribute and returns a factory that holds the
 * attribute's id.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object AppliedBundleConfigGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, AppliedBundleConfig::class)

    val bundleConfigAttr = RTfindAttribute<ResolvedBundlesConfig>(this,
                                                 AppliedBundleConfig::bundleConfig)
    // A null result means no attribute exists yet for this property, so there is nothing to bind
    // before the declaration below.
    if (bundleConfigAttr != null) {
      RTaddPropertyToAttribute<AppliedBundleConfig,
        ResolvedBundlesConfig>(this, bundleConfigAttr, AppliedBundleConfig::bundleConfig)

    }
    // Declared single-valued, not unique, not indexed, and required.
    RTdeclareAttribute<AppliedBundleConfig,
      ResolvedBundlesConfig>(this, AppliedBundleConfig::bundleConfig,
                             "fleet.kernel.module.AppliedBundleConfig/bundleConfig",
                             RTSchemaConstructor(cardinalityMany = false, ref = false, indexed =
      false, unique = false, cascadeDelete = false, cascadeDeleteBy = false, required = true, almostUnique = false))
    // This lookup runs after the declaration, so the attribute is expected to be found; the !!
    // throws if it is not.
    return AppliedBundleConfigGeneratedSchema(
      RTfindAttribute<ResolvedBundlesConfig>(
      this,
      AppliedBundleConfig::bundleConfig)!!)
  }
}
