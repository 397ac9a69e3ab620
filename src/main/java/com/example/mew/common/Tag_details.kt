/*
 * Two Int compile-time constants, named for details and withdrawal.
 */
package com.example.mew.common

const val tag_details = 1001
const val tag_withdraw = 1003
