/*
 * Builds the schema for WorkspaceClockEntity: registers its supertype, declares the clock
 * attribute under a qualified name, and returns a factory that carries the attribute's id.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object WorkspaceClockEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(WorkspaceClockEntity::class)
    // If a clock attribute is already registered, this property is attached to it before the
    // declaration below.
    RTfindAttribute(WorkspaceClockEntity::clock)?.let { existingId ->
      RTaddPropertyToAttribute(existingId, WorkspaceClockEntity::clock)
    }
    RTdeclareAttribute(
      WorkspaceClockEntity::clock, "fleet.kernel.rebase.WorkspaceClockEntity/clock",
      RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // The attribute must be findable after declaration, otherwise the !! throws
    // NullPointerException.
    return WorkspaceClockEntityGeneratedSchema(
      clockAttr = RTfindAttribute(WorkspaceClockEntity::clock)!!)
  }
}
