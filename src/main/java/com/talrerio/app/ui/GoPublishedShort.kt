/*
 * Finishes a short publish by clearing busy and storing the short even when no relay accepted it.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.PublishRes
import com.talrerio.app.core.Repo
import com.talrerio.app.core.ShortV

fun goPublishedShort(
    sh: ShortV,
    res: PublishRes,
    up: Repo.BlossomMultiUp,
    serverCount: Int,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    resultShort: androidx.compose.runtime.MutableState<ShortV?>,
) {
    busy.value = false
    resultShort.value = sh
    // The mirror count is uploaded URLs over servers tried, so 2 of 3 reads "2/3 mirrors"; it
    // appears only when res.ok.
    Nav.toast(
        if (res.ok) "Short published (${up.urls.size}/$serverCount mirrors)"
        else "No relay accepted it",
    )
}
