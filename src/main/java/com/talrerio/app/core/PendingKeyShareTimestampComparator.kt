package com.talrerio.app.core

/** Orders pending key shares newest first. */
internal class PendingKeyShareTimestampComparator : Comparator<Repo.PendingKeyShare> {
    /**
     * Arguments are swapped to get descending order; equal timestamps compare as 0.
     */
    override fun compare(a: Repo.PendingKeyShare, b: Repo.PendingKeyShare): Int = b.timestamp.compareTo(a.timestamp)
}
