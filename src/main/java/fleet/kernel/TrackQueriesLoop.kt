package fleet.kernel

import com.jetbrains.rhizomedb.DB
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.whileSelect

/**
 * Forwards writes into the queue and consumes query commands until the change stream closes. Many
 * of the parameters are not read here.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private suspend fun CoroutineScope.trackQueriesLoop(changes: Ref.ObjectRef<ReceiveChannel<Change>>, writes: Channel<Write>, queriesChannel: Channel<QueryCommand>, latestChangeVersion: Ref.LongRef, index: Index, pendingQueries: TreeMap<Long, MutableList<Query<Any?>>>, latestDb: Ref.ObjectRef<DB>, queueReceive: ReceiveChannel<Write>, kernel: Kernel, scope: CoroutineScope, queueSend: SendChannel<Write>) {
  // Serves changes, writes and query commands until one of the clauses asks to stop.
  whileSelect {
    // whileSelect rebuilds the clauses on each pass, so the current channel in the ref is read
    // anew every time.
    changes.element.onReceiveCatching { result ->
      // Keep tracking only while the change stream is open.
      !result.isClosed
    }
    // Suspends the whole loop until the queue accepts the write.
    writes.onReceive { write ->
      queueSend.send(write)
      true
    }
    // Commands are taken off the channel and dropped so the loop keeps going.
    queriesChannel.onReceive { _ ->
      true
    }
  }
}
