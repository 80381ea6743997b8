/*
 * Value holder for one track; equality and copy() compare every field, including demo.
 */
package com.talrerio.app.core

data class Track(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val url: String,
    val title: String,
    val tags: List<String> = emptyList(),
    val demo: Boolean = false,
)
