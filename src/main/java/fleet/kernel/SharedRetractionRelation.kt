/*
 * Relates a parent shared entity to an optional child so that deletions cascade between them.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy

interface SharedRetractionRelation: SharedEntity {

  /**
   * Deleting the parent also deletes this relation.
   */
  @CascadeDeleteBy
  var parent: SharedEntity

  /**
   * Deleting this relation also deletes the child, when one is set.
   */
  @CascadeDelete
  var child: SharedEntity?
}
