/*
 * Calls Acts.doFollow with the stored pk each time it is invoked.
 */
package com.talrerio.app.ui

internal class AuthorSheetFollow(
    private val pk: String
) : () -> Unit {
    override operator fun invoke() { Acts.doFollow(pk) }
}
