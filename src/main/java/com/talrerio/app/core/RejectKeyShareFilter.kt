/*
 * Builds a predicate that matches pending key shares for the given channel.
 */
package com.talrerio.app.core

fun rejectKeyShareFilter(channel: String): (Repo.PendingKeyShare) -> Boolean = { it.channel == channel }
