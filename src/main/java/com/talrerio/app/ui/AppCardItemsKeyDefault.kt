package com.talrerio.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so each row is keyed by its position.
 */
object AppCardItemsKeyDefault : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
