/*
 * Holds the title, url, file and note strings that describe one card.
 */
package com.talrerio.app.core

data class AppCard(
    val title: String,
    val url: String,
    val file: String,
    val note: String,
)
