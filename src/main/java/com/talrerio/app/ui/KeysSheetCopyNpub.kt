package com.talrerio.app.ui

/** Copy the public npub. */
internal class KeysSheetCopyNpub(
    private val npub: String,
) : () -> Unit {
    /**
     * The npub is copied as given, with no empty check and no auth step.
     */
    override fun invoke() {
        Acts.copyText(npub, "npub copied")
    }
}
