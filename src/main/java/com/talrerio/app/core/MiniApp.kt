package com.talrerio.app.core

/**
 * Hub mini-app entry: a web app/site ([url]) and/or a local WebXdc file ([file], [size] in bytes).
 */
data class MiniApp(
    val id: String,            // opaque (unique item id)
    val source: String,        // where the entry came from
    val title: String,
    val desc: String = "",
    val tags: List<String> = emptyList(),
    val url: String = "",      // website URL to open (web apps / web sites)
    val author: String = "",   // optional display name / handle of the publisher
    val file: String = "",     // reference to the WebXdc .xdc file
    val fileName: String = "", // WebXdc file name
    val size: Long = 0,        // bytes of the WebXdc
    val authorPk: String = "", // author public key
    val eventId: String = "",  // event id of the entry
    val icon: String = ""      // reference to the cover/icon image
)
