package fleet.kernel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Runs each write, in order, as a change of the kernel of the context, until writes close; query
 * commands are taken and dropped meanwhile, as trackQueriesLoop drops them.
 */
internal suspend fun CoroutineScope.trackQueries(queries: ReceiveChannel<QueryCommand>, writes: ReceiveChannel<Write>) {
  launch { queries.consumeEach { } }
  writes.consumeEach { write -> change { write(this) } }
}
