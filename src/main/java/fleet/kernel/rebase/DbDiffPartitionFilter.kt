/*
 * Predicate that keeps only datoms whose entity lies outside partition zero.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.partition

private object DbDiffPartitionFilter : (Datom) -> Boolean {
  override fun invoke(d: Datom): Boolean =
    partition(d.e) != 0
}
