/*
 * Holds one NFT list item as strings: ids, name, image, description, price and USDT_rate.
 */
package com.example.mew.base

class NFTitemList_items(
    var itemList_ID: String, var itemList_CategoryID: String, var itemList_Name: String, var itemList_Image: String,
    var itemList_Description: String, var itemList_Price: String, var USDT_rate: String)
