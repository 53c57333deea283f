/*
 * Appends one fixed transaction to a possibly null list, treating null as empty.
 */
package fleet.kernel.rebase

import fleet.kernel.Transaction

private class AppendTransaction(private val tx: Transaction) : (List<Transaction>?) -> List<Transaction> {
  override fun invoke(txs: List<Transaction>?): List<Transaction> = (txs ?: emptyList()) + tx
}
