// Stand-in for fleet.rpc.client.durable: runs its body (no connection to retry here).
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()
