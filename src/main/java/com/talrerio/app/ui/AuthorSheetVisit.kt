/*
 * Calls Acts.visitProfile with the stored pk each time it is invoked.
 */
package com.talrerio.app.ui

internal class AuthorSheetVisit(
    private val pk: String
) : () -> Unit {
    override operator fun invoke() { Acts.visitProfile(pk) }
}
