package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class PasswordSetter(private val password: MutableState<String>) : (String) -> Unit {
    /**
     * Not trimmed, unlike the backup text; spaces count as password characters.
     */
    override operator fun invoke(it: String) = setPassword(password, it)
}
