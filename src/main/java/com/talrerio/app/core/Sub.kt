package com.talrerio.app.core

import java.util.Collections
import org.json.JSONObject

/** A request/close subscription: filters, an event callback, and a dedup set. */
internal data class Sub(
    val id: String,
    val filters: List<JSONObject>,
    val onEvent: (NostrEvent) -> Unit,
    val onEose: (() -> Unit)? = null,
    val seen: MutableSet<String> = Collections.synchronizedSet(mutableSetOf()),
)
