package com.talrerio.app.ui

internal object RichTextCallbackTwo : (String) -> Unit {
    /**
     * Takes the String and discards it; calling this changes nothing.
     */
    override fun invoke(p1: String) {
    }
}
