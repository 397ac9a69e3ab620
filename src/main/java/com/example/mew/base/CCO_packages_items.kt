/*
 * Holds one CCO package as strings: plan id, name, price, min and max amounts, bonuses and
 * maturity date.
 */
package com.example.mew.base

class CCO_packages_items(
    var planId: String, var planName: String, var price: String,
    var minEdcoin: String, var maxEdcoin: String, var minUsdt: String, var maxUsdt: String,
    var edcBonus: String, var usdtBonus: String, var edpBonus: String, var maturityDate: String)
