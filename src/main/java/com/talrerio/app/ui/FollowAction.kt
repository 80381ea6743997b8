/*
 * Callback that passes its stored key string to Acts.doFollow each time it runs.
 */
package com.talrerio.app.ui

internal class FollowAction(private val me: String): () -> Unit {
    override fun invoke() = Acts.doFollow(me)
}
