/*
 * Implements the entity by reading and writing its single attribute through the attribute id held
 * in the schema passed to the constructor.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

public class AppliedBundleConfigGeneratedImpl(
  eid: Long,
  initialized: Boolean,
  public val entitySchema: AppliedBundleConfigGeneratedSchema,
) : BaseEntity(eid, AppliedBundleConfig::class, initialized), AppliedBundleConfig
{
  // The cast throws if the stored value is missing or of another type.
  override var bundleConfig: ResolvedBundlesConfig
    get() = RTget(this, entitySchema.bundleConfigAttr) as
      ResolvedBundlesConfig
    set(config) {
      RTset(this, entitySchema.bundleConfigAttr, config)
    }
}
