/*
 * Declares the app's backend calls as a Retrofit service, where every method is an HTTP POST to a
 * relative path resolved against the Retrofit instance's base URL. Each returns
 * Call<ResponseBody>, so callers get raw bytes and parse the reply themselves; a Call runs once,
 * through execute() or enqueue(). Most methods send form-urlencoded @Field values, and the KYC and
 * profile methods send multipart bodies. In those multipart methods, text goes in named
 * RequestBody parts and files go in unnamed MultipartBody.Part arguments. Only one method posts a
 * JSON object through @Body, and it targets the same NFT transaction path as a form-encoded
 * sibling.
 */
package com.example.mew.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiInterface {


    //NFT cart section
    @FormUrlEncoded
    @POST("api/nft/cart/list")
    fun cartItem(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    /**
     * Removes one cart entry. The server picks it by cart_item_id, which is the identifier of the
     * cart row, not the NFT item_id that Addtocart takes. The customer id is an Int here, while
     * cartItem takes it as a String. Form encoding turns the Int into decimal text, so passing 42
     * sends customer_id=42, the same bytes as the string "42". If cart_item_id is null, the field
     * is left out rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/nft/cart/item/delete")
    fun Removetocart(@Field("customer_id") customer_id: Int?,@Field("cart_item_id") cart_item_id: String?): Call<ResponseBody>

    /**
     * Puts an NFT into the customer's cart, keyed by item_id, the identifier of the NFT itself.
     * Removing that entry later needs the cart_item_id returned by the cart list, not this
     * item_id. The body holds two form fields, for example customer_id=42&item_id=7. A null
     * item_id drops that field, so the request carries only customer_id. The reply body is
     * returned unparsed, so success or failure must be read from its content.
     */
    @FormUrlEncoded
    @POST("api/nft/cart/item/add")
    fun Addtocart(@Field("customer_id") customer_id: Int?,@Field("item_id") item_id: String?): Call<ResponseBody>

    /**
     * Checks out the whole cart, sending the customer id together with a metamask_address value.
     * No item list is sent, so the server works from its own stored cart contents for this
     * customer. CheckoutCart, by contrast, names the items and the total explicitly. Both values
     * are strings, and either one is dropped from the form when it is passed as null.
     */
    @FormUrlEncoded
    @POST("api/nft/cart/checkout")
    fun Checkout(@Field("customer_id") customer_id: String?,@Field("metamask_address") metamask_address: String?): Call<ResponseBody>

    /**
     * Posts to the same path as createNftTransactionRequest, but as form fields rather than a JSON
     * body. The JSONArray is not serialized as JSON by a converter. Unless a registered converter
     * supplies a string converter, Retrofit calls toString() on it and then URL-encodes the text.
     * For example, an array holding 3 and 7 becomes the text [3,7], which is sent as
     * item_id_list=%5B3%2C7%5D. total_amount is passed as a caller-built string, so its
     * formatting, such as decimal places, reaches the server unchanged.
     */
    @FormUrlEncoded
    @POST("api/nft/transaction/request/create")
    fun CheckoutCart(@Field("customer_id") customer_id: String?,
                     @Field("metamask_address") metamask_address: String?,
                     @Field("item_id_list") item_id_list: JSONArray?,
                     @Field("total_amount") total_amount: String?): Call<ResponseBody>

    // NFTs category list
    @POST("api/nft/category/list")
    fun NFT_Category(): Call<ResponseBody>

    // NFTs item list
    @POST("api/nft/item/list")
    fun NFT_itemList(): Call<ResponseBody>

    // KYC register
    @Multipart
    @POST("api/customer/kyc/register")
    fun KYC_Registry(@Part("customer_id") customer_id: RequestBody?,
                     @Part("country_id") country_id: RequestBody?,
                     @Part("first_name") first_name: RequestBody?,
                     @Part("middle_name") middle_name: RequestBody?,
                     @Part("last_name") last_name: RequestBody?,
                     @Part("date_of_birth") date_of_birth: RequestBody?,
                     @Part("contact_number") contact_number: RequestBody?,
                     @Part("city") city: RequestBody?,
                     @Part("id_type") id_type: RequestBody?,
                     @Part("id_number") id_number: RequestBody?,
                     @Part("id_has_no_expiry") id_has_no_expiry: RequestBody?,
                     @Part("id_expiry") id_expiry: RequestBody?,
                     @Part id_front: MultipartBody.Part?,
                     @Part id_back: MultipartBody.Part?
    ): Call<ResponseBody>

    // Withdrawal limits
    @POST("api/transaction/withdrawal/setup")
    fun Withdrawal_Max_Min_Amount(): Call<ResponseBody>

    // Get Withdrawal fee
    @FormUrlEncoded
    @POST("api/transaction/withdrawal/fee")
    fun getWithdrawalFee(@Field("customer_id") customer_id: String?,
                          @Field("receiver_wallet") receiver_wallet: String?,
                          @Field("withdraw_amount") withdraw_amount: String?,
                    ): Call<ResponseBody>

    // Withdraw Edcoin
    @FormUrlEncoded
    @POST("api/transaction/withdrawal/withdraw")
    fun Withdraw(@Field("customer_id") customer_id: String?,
                 @Field("wallet_address") wallet_address: String?,
                 @Field("withdraw_amount") withdraw_amount: String?,
                 @Field("withdrawal_fee") withdrawal_fee: String?,
                 @Field("secret_code") secret_code: String?,
                 @Field("type") type: String?
    ): Call<ResponseBody>

    // Verify Conversion user verification number
    @FormUrlEncoded
    @POST("api/transaction/conversion/user/verify")
    fun Conversion_check_EDAandNumber(@Field("customer_id") customer_id: String?,
                 @Field("user_verification_number") user_verification_number: String?,
                 @Field("app_type") app_type: String?,
    ): Call<ResponseBody>

    // Conversion Compute
    @FormUrlEncoded
    @POST("api/transaction/conversion/compute")
    fun Conversion_compute(@Field("customer_id") customer_id: String?,
                           @Field("edcoin_amount") edcoin_amount: String?): Call<ResponseBody>

    // Conversion Logs
    @FormUrlEncoded
    @POST("api/customer/conversion/logs")
    fun Conversion_logs(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // Conversion Rate
    @FormUrlEncoded
    @POST("api/transaction/conversion/rate")
    fun Conversion_rate(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // Conversion transfer
    @FormUrlEncoded
    @POST("api/transaction/conversion/convert/transfer")
    fun Conversion(@Field("customer_id") customer_id: String?,
                      @Field("edcoin_amount") edcoin: String?,
                      @Field("user_verification_number") user_verification_number: String?,
                      @Field("app_type") app_type: String?,
                      @Field("secret_code") secret_code: String?,
                      @Field("type") type: String?
                      ): Call<ResponseBody>


    // Currency Rate
    @FormUrlEncoded
    @POST("api/rate/currency/code")
    fun Currency_rate(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // Profile Data
    @FormUrlEncoded
    @POST("api/customer/profile/data")
    fun Profile_data(@Field("customer_id") customer_id: Int?): Call<ResponseBody>

    // Profile Update
    @Multipart
    @POST("api/customer/profile/update")
    fun Profile_update(@Part("customer_id") customer_id: RequestBody?,
                       @Part("email") email: RequestBody?,
                       @Part("contact_no") contact_no: RequestBody?,
                       @Part image_profile: MultipartBody.Part?
    ): Call<ResponseBody>

    // Change Password
    @FormUrlEncoded
    @POST("api/customer/change/password")
    fun Change_Password(@Field("id") id: Int?,
                    @Field("old_password") old_password: String?,
                    @Field("password") password: String?,
                    @Field("confirm_password") confirm_password: String?
    ): Call<ResponseBody>

    // 2FA Status Request
    @FormUrlEncoded
    @POST("api/customer/auth/status")
    fun twoFA_status(@Field("customer_id") customer_id: Int?): Call<ResponseBody>

    // 2FA Validate Request
    @FormUrlEncoded
    @POST("api/twofa/validate")
    fun twoFA_validation(@Field("customer_id") customer_id: String?,
                           @Field("type") type: String?,
                           @Field("secret_code") secret_code: String?
    ): Call<ResponseBody>

    // 2FA Email Generate
    @FormUrlEncoded
    @POST("api/twofa/email/generate")
    fun twoFA_email_generate_code(@Field("customer_id") customer_id: Int?): Call<ResponseBody>

    // 2FA Email Enable
    @FormUrlEncoded
    @POST("api/twofa/email/enable")
    fun twoFA_email_Enable_code(@Field("customer_id") customer_id: Int?,@Field("secret_code")secret_code: String?): Call<ResponseBody>

    // 2FA Email Request
    @FormUrlEncoded
    @POST("api/twofa/email/request/code")
    fun twoFA_email_request(@Field("customer_id") customer_id: Int?,@Field("transaction_type")transaction_type: String?): Call<ResponseBody>

    // 2FA Email Disable
    @FormUrlEncoded
    @POST("api/twofa/email/disable")
    fun twoFA_email_Disabled_code(@Field("customer_id") customer_id: Int?,@Field("secret_code")secret_code: String?): Call<ResponseBody>

    // 2FA Google Authenticator Generate
    @FormUrlEncoded
    @POST("api/twofa/google/generate")
    fun twoFA_google_generate_code(@Field("customer_id") customer_id: Int?): Call<ResponseBody>

    // 2FA Google Authenticator Enable
    @FormUrlEncoded
    @POST("api/twofa/google/enable")
    fun twoFA_google_Enable_code(@Field("customer_id") customer_id: Int?,@Field("google_secret_code")google_secret_code: String?): Call<ResponseBody>

    // 2FA Google Authenticator Disable
    @FormUrlEncoded
    @POST("api/twofa/google/disable")
    fun twoFA_google_Disabled_code(@Field("customer_id") customer_id: Int?,@Field("google_secret_code")google_secret_code: String?): Call<ResponseBody>

/*----- ---------------------- START CCO section ---------------------- -----*/
    // Edpoints Wallet Balance
    @FormUrlEncoded
    @POST("api/cco/edpoints/wallet/balance")
    fun Edpoints_wallet_balance(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // USDT Wallet Balance
    @FormUrlEncoded
    @POST("api/cco/usdt/wallet/balance")
    fun USDT_wallet_balance(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // USDT Wallet Address
    @FormUrlEncoded
    @POST("api/cco/usdt/wallet/address")
    fun USDT_wallet_address(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // Validate CCO Referral Code
    @FormUrlEncoded
    @POST("api/cco/referral/code/validate")
    fun CCO_Referral_code(@Field("customer_id")customer_id: Int?,@Field("referral_code") referral_code: String?): Call<ResponseBody>

    // Register CCO KYC
    @Multipart
    @POST("api/cco/kyc/register")
    fun CCO_KYC_Registry(@Part("customer_id") customer_id: RequestBody?,
                         @Part("id_type") id_type: RequestBody?,
                         @Part("fullname") fullname: RequestBody?,
                         @Part("id_number") id_number: RequestBody?,
                         @Part("id_has_no_expiry") id_has_no_expiry: RequestBody?,
                         @Part("id_expiry") id_expiry: RequestBody?,
                         @Part id_front: MultipartBody.Part?,
                         @Part id_back: MultipartBody.Part?,
                         @Part("referral_code") referral_code: RequestBody?,
    ): Call<ResponseBody>

    // Get KYC status
    @FormUrlEncoded
    @POST("api/cco/kyc/status/request")
    fun CCO_Kyc_status(@Field("customer_id")customer_id: Int?): Call<ResponseBody>

    // CCO Package Logs
    @FormUrlEncoded
    @POST("api/cco/customer/package/logs")
    fun CCO_package_logs(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // CCO Referral Tree
    @FormUrlEncoded
    @POST("api/cco/referral/tree")
    fun CCO_referral_tree(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // CCO get id type
    @FormUrlEncoded
    @POST("api/cco/kyc/id/type")
    fun CCO_kyc_id_type(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // CCO get referral code
    @FormUrlEncoded
    @POST("api/cco/referral/code/get")
    fun User_CCO_Referral_Code(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // CCO compute package rate
    @FormUrlEncoded
    @POST("api/cco/customer/package/compute")
    fun Packages_rate(@Field("customer_id") customer_id: String?,
                                   @Field("package_id") package_id: String?,
                                   @Field("usdt_percentage") usdt_percentage: String?,
                                   @Field("edcoin_percentage") edcoin_percentage: String?,
    ): Call<ResponseBody>

    // CCO verify Eda Number
    @FormUrlEncoded
    @POST("api/cco/edpoints/check/eda/number")
    fun Verify_Eda_Number(@Field("customer_id") customer_id: String?,
                          @Field("eda_number") eda_number: String?
    ): Call<ResponseBody>

    // CCO bind Eda Number
    @FormUrlEncoded
    @POST("api/cco/edpoints/bind/eda/number")
    fun Bind_Eda_Number(@Field("customer_id") customer_id: String?,
                        @Field("eda_number") eda_number: String?
    ): Call<ResponseBody>

    // Get EDCoin Rate
    @POST("api/edcoin/rate")
    fun getEDCrate(): Call<ResponseBody>

    // Get Packages list
    @POST("api/cco/package/list")
    fun getPackagesList(): Call<ResponseBody>

/*----- ---------------------- END CCO section ---------------------- -----*/


/*----- ---------------------- START crypto lab section ---------------------- -----*/


    // secret code
    @FormUrlEncoded
    @POST("api/secret/code/generate")
    fun secret_code(@Field("datetime") datetime: Int?): Call<ResponseBody>

    // access code
    @FormUrlEncoded
    @POST("api/access/code/generate")
    fun access_code(@Field("datetime") datetime: Int?): Call<ResponseBody>

    // Transfer P2P
    @FormUrlEncoded
    @POST("api/transaction/p2p/transfer")
    fun P2P_Transfer(@Field("customer_id") customer_id: Int?,
                     @Field("receiver_wallet_address") receiver_wallet_address: String?,
                     @Field("transfer_amount") transfer_amount: String?,
                     @Field("secret_code") secret_code: String?,
                     @Field("type") type: String?
    ): Call<ResponseBody>

    // Deleting Account
    @FormUrlEncoded
    @POST("api/customer/account/delete")
    fun Delete_Account(@Field("customer_id") customer_id: String?,
                              @Field("secret_code") secret_code: String?,
                              @Field("type") type: String?
    ): Call<ResponseBody>

    // Validate P2P Address
    @FormUrlEncoded
    @POST("api/transaction/p2p/validate/receiver")
    fun Validate_address(@Field("customer_id") customer_id: Int?,@Field("receiver_wallet_address") receiver_wallet_address: String?): Call<ResponseBody>

    // Withdrawal Logs
    @FormUrlEncoded
    @POST("api/customer/withdrawal/logs")
    fun Withdrawal_logs(@Field("customer_id") customer_id: String?): Call<ResponseBody>


    // Close Current Staked
    @FormUrlEncoded
    @POST("api/customer/plan/staked/close")
    fun CloseCurrentStaked(@Field("customer_id") customer_id: String?,
                               @Field("staked_plan_id") staked_plan_id: String?,
                               @Field("secret_code") secret_code: String?,
                               @Field("type") type: String?
    ): Call<ResponseBody>


    // Staking Plan
    @POST("api/plan/list")
    fun getStakingPlan(): Call<ResponseBody>


    // System Date Time
    @POST("api/system/date/time")
    fun getSystemDateTime(): Call<ResponseBody>

    // Current Staked
    @FormUrlEncoded
    @POST("api/customer/plan/staked/list")
    fun CurrentStaked(@Field("customer_id") customer_id: String?): Call<ResponseBody>

    // Staking Compute
    @FormUrlEncoded
    @POST("api/customer/plan/compute/earnings")
    fun stakingCompute(@Field("customer_id") customer_id: String?,
                       @Field("plan_id") plan_id: String?,
                       @Field("staked_amount") staked_amount: String?): Call<ResponseBody>

    // Save Stake
    @FormUrlEncoded
    @POST("api/customer/plan/staked/save")
    fun stakeSaved(@Field("customer_id") customer_id: String?,
                   @Field("plan_id") plan_id: String?,@Field("staked_amount") staked_amount: String?,@Field("secret_code") secret_code: String?
    ,@Field("type") type: String?): Call<ResponseBody>


    // email verification
    @FormUrlEncoded
    @POST("api/email/verification/send")
    fun Email_verification(@Field("username") username: String?, @Field("password") password: String?): Call<ResponseBody>

    // Forgot Password
    @FormUrlEncoded
    @POST("api/customer/forgot/password")
    fun forgot_password(@Field("email") email: String?): Call<ResponseBody>

/*----- ---------------------- END Crypto lab section ---------------------- -----*/


/*----- ---------------------- START General section ---------------------- -----*/


    // login
    @FormUrlEncoded
    @POST("api/auth/login")
    fun Login(@Field("username") username: String?, @Field("password") password: String?,@Field("device_token") device_token: String?): Call<ResponseBody>

    // Logout
    @FormUrlEncoded
    @POST("api/auth/logout")
    fun Logout(@Field("customer_id") customer_id: Int?): Call<ResponseBody>

    // Get Wallet Data
    @FormUrlEncoded
    @POST("api/customer/wallet/data")
    fun Wallet_data(@Field("customer_id") id: Int?): Call<ResponseBody>


    // Get Wallet Ledger Data
    @FormUrlEncoded
    @POST("api/customer/wallet/ledger/data")
    fun Wallet_ledger_data(@Field("customer_id") id: Int?): Call<ResponseBody>


    // register account
    @FormUrlEncoded
    @POST("api/customer/register")
    fun register_account(@Field("username") username: String?, @Field("email") email: String?,
                         @Field("password") password: String?,@Field("confirm_password") confirm_password: String?,@Field("newsletter_language") newsletter_language: Int?,
                         @Field("referral_code") referral_code: String?): Call<ResponseBody>

    // get country list
    @POST("api/country/list")
    fun getCountryList(): Call<ResponseBody>

    // setup user pin
    @FormUrlEncoded
    @POST("api/customer/pin/setup")
    fun setup_PIN(@Field("customer_id") customer_id: Int?, @Field("pin") pin: String?, @Field("confirm_pin") confirm_pin: String?): Call<ResponseBody>

    // validate user pin
    @FormUrlEncoded
    @POST("api/customer/pin/validate")
    fun validate_PIN(@Field("customer_id") customer_id: Int?, @Field("pin") pin: String?): Call<ResponseBody>

    // get announcement
    @POST("api/announcement/list")
    fun getAnnouncement(): Call<ResponseBody>

    /**
     * Fetches a referral code by an Int customer id from the general customer path. This is a
     * separate endpoint from User_CCO_Referral_Code, which takes the id as a String and calls the
     * CCO referral path. The two therefore can return different codes for the same customer. As
     * with the other form methods, a null id removes the only field. The request then has an empty
     * form body, but it still goes out as a form-encoded POST.
     */
    @FormUrlEncoded
    @POST("api/customer/referral/code")
    fun Referral_code(@Field("customer_id")customer_id: Int?): Call<ResponseBody>


    @POST("api/nft/transaction/request/create")
    fun createNftTransactionRequest(@Body post: JsonObject?): Call<ResponseBody>


/*----- ---------------------- END General section ---------------------- -----*/

}
