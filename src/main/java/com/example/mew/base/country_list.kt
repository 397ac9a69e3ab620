/*
 * Same single-field shape as country, also compared by value, yet a separate type.
 */
package com.example.mew.base

data class country_list(
    var Country_details: String
)
