/*
 * Holds four attribute ids taken from the registrar; create wraps an entity id and the initialized
 * flag in SharedRetractionRelationGeneratedImpl, passing itself along.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class SharedRetractionRelationGeneratedSchema(
  val storageKeyAttr: Long,
  val uidAttr: Long,
  val childAttr: Long,
  val parentAttr: Long,
) : EntityFactory {
  override fun create(eid: Long, initialized: Boolean): Entity =
    SharedRetractionRelationGeneratedImpl(eid, initialized, this)
}
