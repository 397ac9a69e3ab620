/*
 * Holds one conversion log record; every amount, rate, percentage and date is kept as a String, so
 * any arithmetic or date comparison needs parsing first.
 */
package com.example.mew.base

class conversion_logs_items(
    var con_referenceNO: String,
    var con_appType: String,
    var con_accountName: String,
    var con_verificationNo: String,
    var con_ConversionAmount: String,
    var con_ConversionBonus: String,
    var con_ConvertedAmount: String,
    var con_EDCrate: String,
    var con_EPrate: String,
    var con_ConversionRate: String,
    var con_status: String,
    var con_dateCreate: String,
    var con_bonusPercentage: String,
    var con_bonusAmount: String,
    var con_edpointsNoBonus: String
)
