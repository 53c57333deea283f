package fleet.kernel

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Mut
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.collectingNovelty
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the entity database and runs one change at a time. As a coroutine context element it binds its last known db
 * to the thread, so the coroutines that run in its context read entities outside of a change too.
 */
class Kernel : ThreadContextElement<DbContext<Q>?> {
  companion object Key : CoroutineContext.Key<Kernel>

  override val key: CoroutineContext.Key<*> get() = Key

  private val mutex = Mutex()

  // Its db is swapped for the new one when a change commits, so readers always see the last one.
  internal val reads = DbContext(DB.empty())

  override fun updateThreadContext(context: CoroutineContext): DbContext<Q>? = DbContext.bind(reads)

  override fun restoreThreadContext(context: CoroutineContext, oldState: DbContext<Q>?) {
    DbContext.bind(oldState)
  }

  /**
   * Runs [f] on a private copy of the db and makes the result the kernel's db; when [f] throws, nothing changes.
   */
  suspend fun <T> changeSuspend(f: ChangeScope.() -> T): T = mutex.withLock {
    // The change's novelty is kept in its meta under MutableNoveltyKey.
    val novelty = ArrayList<Datom>()
    val mut = Mut(reads.impl).collectingNovelty { novelty.add(it) }
    val previous = DbContext.bind(DbContext(mut))
    val result = try {
      ChangeScope(ChangeScope.State(meta = hashMapOf(MutableNoveltyKey to novelty))).f()
    }
    finally {
      DbContext.bind(previous)
    }
    reads.swap(mut.snapshot())
    result
  }

  override fun toString(): String = "Kernel@" + System.identityHashCode(this).toString(16)
}

val Kernel.lastKnownDb: DB get() = reads.impl

/**
 * Runs [f] as a change of the kernel of the calling coroutine's context.
 */
suspend fun <T> change(f: ChangeScope.() -> T): T =
  requireNotNull(coroutineContext[Kernel]) { "no kernel in the coroutine context" }.changeSuspend(f)
