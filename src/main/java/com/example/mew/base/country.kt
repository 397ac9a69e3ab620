/*
 * Wraps one country detail string; as a data class, equality compares values.
 */
package com.example.mew.base

data class country(
    var Country_details: String
)
