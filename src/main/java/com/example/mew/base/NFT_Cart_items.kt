/*
 * Holds one NFT cart entry as strings: ids, name, prices and image.
 */
package com.example.mew.base

class NFT_Cart_items(
    var cart_NFT_ID: String, var cart_item_name: String, var cart_item_price: String,
    var cart_item_ItemId: String, var cart_item_image: String, var cart_usdt_price: String)
