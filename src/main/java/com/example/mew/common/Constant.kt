/*
 * Top-level compile-time constants for the app's packages. They hold values named for
 * authentication and authorization, an admin API path, a block of upper-case string keys named for
 * main-screen actions and services, and one withdrawal key.
 */
package com.example.mew.common

const val staging_authentication = "YOUR_STAGING_AUTHENTICATION"
const val staging_authentication2 = "YOUR_STAGING_AUTHENTICATION_2"
const val prod_authentication = "YOUR_PROD_AUTHENTICATION"
/**
 * This value has both a leading and a trailing slash, so any segment appended to it must not start
 * with another slash.
 */
const val api_admin = "/mew/admin/"
const val authorization_code = "YOUR_AUTHORIZATION_CODE"


/**
 * A constant's name need not match its value; for example, main_service_View_more holds
 * ANNOUNCEMENT_SERVICE. Search by value when tracing these keys.
 */
const val main_copy_wallet_address = "COPY_WALLET_ADDRESS"
const val main_copy_usdt_wallet_address = "COPY_USDT_WALLET_ADDRESS"
const val main_bind_eda_switch = "BIND_EDA_SWITCH"
const val main_email_auth_switch = "EMAIL_AUTH_SWITCH"
const val main_google_auth_switch = "GOOGLE_AUTH_SWITCH"
const val main_google_disable = "GOOGLE_DISABLE"
const val main_email_disable = "EMAIL_DISABLE"
const val main_cannot_disable_both = "CANNOT_DISABLE_BOTH"
const val main_service_profile_details = "ACOUNT_SERVICE"
const val main_reset_password = "RESET_PASSWORD"
const val main_update_profile = "UPDATE_PROFILE"
const val main_delete_account = "DELETE_ACCOUNT"
const val main_logout = "LOGOUT"

const val main_service_wallet_log = "WALLET_LOG_SERVICE"
const val main_service_wallet = "WALLET_SERVICE"
const val main_service_staking = "STAKING_SERVICE"
const val main_service_conversion = "CONVERSION_SERVICE"
const val main_service_deposit = "DEPOSIT_SERVICE"
const val main_service_withdraw = "WITHDRAW_SERVICE"
const val main_service_transfer = "TRANSFER_SERVICE"
const val main_service_transact_Details = "TRANSACT_SERVICE"
const val main_service_help = "HELP_SERVICE"
const val main_service_View_more = "ANNOUNCEMENT_SERVICE"

/**
 * This is not the same as main_service_withdraw, which holds a different string, so the two cannot
 * be used in place of each other.
 */
const val withdraw_service = "WITHDRAW"
