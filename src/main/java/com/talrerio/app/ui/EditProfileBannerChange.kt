package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Update the banner field with the trimmed input. */
class EditProfileBannerChange(private val banner: MutableState<String>) : (String) -> Unit {
    /**
     * Trimmed on every edit, because the save path sends the banner as held, without trimming it
     * again.
     */
    override fun invoke(it: String) = setEditProfileBanner(banner, it.trim())
}
