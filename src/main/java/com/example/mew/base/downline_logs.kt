/*
 * Holds one downline log row as mutable strings; equality is by identity.
 */
package com.example.mew.base

class downline_logs(
    var name: String,
    var level: String,
    var downline_lvl2: String,
    var downline_lvl3: String,
    var total_earn: String,
)
