/*
 * Holds one certificate log record as mutable strings; plain class, so equality compares identity.
 */
package com.example.mew.base

class certificate_logs(
    var plan_name: String,
    var referral_code: String,
    var payment_amount: String,
    var rebate_amount: String,
    var start_date: String,
    var end_date: String,
    var status: String,
    var txt_1: String,
    var txt_2: String,
)
