/*
 * Opens the reqKey sheet with the group id and channel passed as its gid and ch arguments.
 */
package com.talrerio.app.ui

internal class ChanKeyOpenReqKey(private val gid: String, private val ch: String) : () -> Unit {
    override fun invoke() = Nav.openSheet(Sheet("reqKey", mapOf("gid" to gid, "ch" to ch)))
}
