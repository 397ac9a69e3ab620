/*
 * Holds one ledger entry as six mutable strings; equality compares references, not contents.
 */
package com.example.mew.base

class walletLedger_logs_items (var ledger_ID: String,  var ledger_EDCbalance: String, var ledger_balanceStake: String, var ledger_balanceTotal: String, var ledger_description: String, var ledger_createdDate: String) {
}
