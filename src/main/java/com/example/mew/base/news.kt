/*
 * Holds one news item as strings; expiry and status stay unparsed text.
 */
package com.example.mew.base

data class news(
    var imageContent: String,
    var date: String,
    var title: String,
    var descrip: String,
    var AnnouncementStatus: String,
    var DateExpiry: String
)
