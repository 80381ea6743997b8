/*
 * Forwards to the supplied requestAuth callback, in the same shape as the account-deletion
 * variant.
 */
package com.talrerio.app.ui

internal class DeleteWalletsRequestAuth(private val requestAuth: () -> Unit) : () -> Unit {
    override fun invoke() = requestAuth()
}
