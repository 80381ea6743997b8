package com.talrerio.app.core

import org.json.JSONObject

/** Monero wallet link: JSON-RPC to monero-wallet-rpc, or an external wallet app. */
object Xmr {
    class Cfg(var url: String = "", var user: String = "", var pass: String = "", var label: String = "")
    val cfg = Cfg()
    var mode: String? = null
    @JvmName("changeMode") fun setMode(m: String?) { mode = m }
    fun saveCfg() { TODO() }
    fun saveMode() { TODO() }
    suspend fun status(): JSONObject = TODO()
    suspend fun address(): JSONObject = TODO()
    suspend fun transferPrepare(dest: String, piconero: Long): JSONObject = TODO()
    suspend fun relayTx(id: String, meta: String, address: String, piconero: Long): JSONObject = TODO()
    fun paymentUri(address: String, piconero: Long?): String = Units.moneroPaymentUri(address, piconero)
    fun disconnect() { TODO() }

    object TxJournal {
        data class Entry(val id: String, val address: String, val piconero: Long, val fee: Long, val state: String, val at: Long, val reason: String = "")
        fun prepared(dest: String, piconero: Long, fee: Long, meta: String): Entry = TODO()
        fun approve(id: String) { TODO() }
        fun unknown(id: String, reason: String) { TODO() }
    }
}
