package com.talrerio.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class AppCardItemsContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * Resolves the content type for a row index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
