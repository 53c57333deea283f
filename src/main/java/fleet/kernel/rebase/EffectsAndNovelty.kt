package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Datom
import fleet.kernel.ChangeScope

/**
 * Effects to run once novelty is applied, and that novelty; + joins two in order.
 */
internal data class EffectsAndNovelty(val effects: List<(ChangeScope) -> Unit>, val novelty: List<Datom>) {
  operator fun plus(other: EffectsAndNovelty) = EffectsAndNovelty(effects + other.effects, novelty + other.novelty)

  companion object {
    fun empty(): EffectsAndNovelty = EffectsAndNovelty(emptyList(), emptyList())
  }
}
