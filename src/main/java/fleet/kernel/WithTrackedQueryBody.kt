/*
 * Starts query tracking on the given query command and write channels.
 */
package fleet.kernel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

private suspend fun CoroutineScope.withTrackedQueryBody(queriesChannel: Channel<QueryCommand>, writes: Channel<Write>) {
  trackQueries(queriesChannel, writes)
}
