package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs body if all entities exist in the db bound to the thread as it starts.
 */
internal suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) {
  if (entities.all { it.exists() }) coroutineScope(body)
}
