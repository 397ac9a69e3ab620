/*
 * Holds one NFT category's id, name and selected_Category value, all as strings.
 */
package com.example.mew.base

class NFTcategory_items(var category_ID: String, var category_Name: String, var selected_Category: String)
