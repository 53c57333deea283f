package fleet.kernel.rebase

import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Instruction
import com.jetbrains.rhizomedb.Mut
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.mutate
import fleet.kernel.ChangeScope
import fleet.kernel.ChangeSource
import fleet.kernel.ExtensionEntity

/**
 * The source of a change that applies an offer.
 */
internal object OfferChangeSource : ChangeSource

/**
 * Is handed each applied offer: the change that applies it and its novelty.
 */
internal fun interface OfferContributor {
  fun contribute(changeScope: ChangeScope, novelty: List<Datom>)
}

/**
 * The net change: a datom added and then retracted, or retracted and then added, leaves nothing.
 */
internal fun effectiveNovelty(novelty: Sequence<Datom>): List<Datom> {
  val net = LinkedHashMap<Datom, Datom>()
  for (d in novelty) {
    val key = d.copy(added = true)
    if (net[key]?.added == !d.added) net.remove(key) else net[key] = d
  }
  return net.values.toList()
}

/**
 * Applies novelty, which is relative to base, to the db of the change; it reaches the change's
 * mutable novelty through the change's db, which records every datom it applies.
 */
internal fun swapSharedPartition(context: DbContext<Mut>, mutableNovelty: Any, base: Q, novelty: List<Datom>) {
  context.mutate(object : Instruction {
    override fun expand(db: DbContext<Q>) = novelty
  })
}

/**
 * Hands the novelty to the contributors registered as extensions named after OfferContributor.
 */
internal fun runOfferContributors(changeScope: ChangeScope, novelty: List<Datom>) {
  lookup(ExtensionEntity<*, *>::extPointName, OfferContributor::class.qualifiedName).flatMap { it.values.value }
    .filterIsInstance<OfferContributor>().forEach { it.contribute(changeScope, novelty) }
}

internal fun runEffects(changeScope: ChangeScope, effects: List<(ChangeScope) -> Unit>) = effects.forEach { it(changeScope) }
