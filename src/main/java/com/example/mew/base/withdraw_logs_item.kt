/*
 * Holds a withdrawal record in seven mutable strings; being a data class, equals and copy work
 * field by field.
 */
package com.example.mew.base

data class withdraw_logs_item(
    var transact_status: String, var Withdrawal_fee: String, var TransactDate: String,
    var Transact_Reference: String, var TransactAmount: String, var WithdrawalFee_and_AmountWithdraw: String,
    var address_Wallet: String)
