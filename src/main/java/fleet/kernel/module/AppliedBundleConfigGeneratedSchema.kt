/*
 * Factory that keeps the attribute id and passes itself to each new entity so the entity's
 * accessors can resolve it.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class AppliedBundleConfigGeneratedSchema(
  public val bundleConfigAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity =
    AppliedBundleConfigGeneratedImpl(eid, initialized, this)
}
