/*
 * Pairs a list of novelty datoms with a list of Long-to-UID maps.
 */
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Datom
import fleet.util.UID

data class SpeculationData(val novelty: List<Datom>, val idMappings: List<Map<Long, UID>>) {
  companion object {
    /**
     * Builds a new instance with both lists empty.
     */
    fun empty(): SpeculationData = SpeculationData(emptyList(), emptyList())
  }
}
