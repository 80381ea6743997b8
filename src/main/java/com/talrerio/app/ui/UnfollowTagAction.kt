/*
 * Removes one followed tag and, if it was the active S.tagFilter, resets that filter to "All".
 */
package com.talrerio.app.ui

internal class UnfollowTagAction(
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        S.followTags.remove(tag)
        S.save()
        if (S.tagFilter == tag) {
            S.tagFilter = "All"
            S.save()
        }
        Nav.toast("Unfollowed #$tag")
    }
}
