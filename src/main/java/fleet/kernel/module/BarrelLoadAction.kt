/*
 * Deserializes the given attributes in the shared change scope, then gathers entities to drop:
 * those with deserialization problems, those of the listed types missing required attributes, and
 * those whose type shares a name with a listed type but has another ident. Problems are logged,
 * shared-partition entities are retracted inside the shared block, and local-partition ones are
 * returned from it and retracted afterwards.
 */
package fleet.kernel.module

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.IndexQuery
import com.jetbrains.rhizomedb.RetractEntity
import com.jetbrains.rhizomedb.entityTypeIdent
import com.jetbrains.rhizomedb.entityTypesByName
import com.jetbrains.rhizomedb.getOne
import com.jetbrains.rhizomedb.missingRequiredAttrs
import com.jetbrains.rhizomedb.mutate
import com.jetbrains.rhizomedb.partition
import com.jetbrains.rhizomedb.queryIndex
import com.jetbrains.rhizomedb.impl.MetaSchema

import fleet.kernel.ChangeScope
import fleet.kernel.DeserializeAttrs
import fleet.kernel.serialization

internal class BarrelLoadAction(
  private val changeScope: ChangeScope,
  private val attrsToDeserialize: List<Attribute<Any>>,
  private val sharedEntityTypes: List<Long>,
  private val localEntityTypes: List<Long>,
) : () -> Unit? {
  override fun invoke(): Unit? {
    val json = serialization()
    val localEntitiesToRetract: List<Long>? = changeScope.shared {
      DbContext.threadBound.ensureMutable {
        mutate(DeserializeAttrs(attrsToDeserialize, json))
      }
      // Both checks below must read the db after the deserialization mutation, so they come after
      // it.
      val dbAfterDeserialization = DbContext.threadBound
      val deserializationProblems = dbAfterDeserialization.deserializationProblems(attrsToDeserialize)
      val schemaProblems = (sharedEntityTypes + localEntityTypes).flatMap { entityTypeEID ->
        dbAfterDeserialization.queryIndex(IndexQuery.LookupMany(MetaSchema.Entity.type, entityTypeEID)).flatMap { (entityEID) ->
          dbAfterDeserialization.missingRequiredAttrs(entityEID, entityTypeEID)
        }
      }
      val staleEntities = (sharedEntityTypes + localEntityTypes).flatMap {
        val db = dbAfterDeserialization
        val staleEntityTypeIdent = db.entityTypeIdent(it)
        // A listed type with no name contributes no stale entities.
        val name = db.getOne(it, MetaSchema.EntityType.name) ?: return@flatMap emptyList()
        db.entityTypesByName(name).flatMap { entityTypeByName ->
          if (db.getOne(entityTypeByName, MetaSchema.EntityType.ident) != staleEntityTypeIdent) {
            db.queryIndex(IndexQuery.LookupMany(MetaSchema.Entity.type, entityTypeByName))
          }
          else {
            emptyList()
          }
        }

      }
      dbAfterDeserialization.reportDeserializationProblems(deserializationProblems, BundleLoading.logger)
      dbAfterDeserialization.reportSchemaProblems(schemaProblems, BundleLoading.logger)
      // An entity with several problems appears here more than once.
      val entitiesToRetract = schemaProblems.map {
        it.eid
      } + staleEntities.map { it.eid } + deserializationProblems.map { it.datom.eid }
      val byPartition = entitiesToRetract.groupBy { it.partition() }
      // partition 2 holds shared entities, partition 1 local ones
      val sharedEntitiesToRetract = byPartition[2]
      val localEntitiesToRetract = byPartition[1]
      DbContext.threadBound.ensureMutable {
        sharedEntitiesToRetract?.forEach { entityToRetract ->
          mutate(RetractEntity(entityToRetract))
        }
      }
      localEntitiesToRetract
    }
    // The lambda yields null when no local entity was flagged, which is what invoke returns then.
    return DbContext.threadBound.ensureMutable {
      localEntitiesToRetract?.forEach { entityToRetract ->
        mutate(RetractEntity(entityToRetract))
      }
    }
  }
}
