/*
 * Renders one entry of a lazy list as a tag chip: it reads the item at the given index as a String
 * and emits a non-selected FollowTagChip followed by a 6 dp spacer. It takes the lazy item scope,
 * index, composer and change flags as its four arguments, and skips its body when the flags say
 * nothing changed.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

class AppCardItemContent(
    private val items: List<Any?>
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer?,
        `$changed`: Int
    ) {
        var changed = `$changed`
        sourceInformation(`$composer`!!, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 6 hold the scope's state and bits 48 the index's; 4 or 32 mark a change, 2 or 16
        // mark none.
        if (`$changed` and 6 == 0) {
            changed = changed or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if (changed and 48 == 0) {
            changed =
                changed or (if (`$composer`.changed(index)) 32 else 16)
        }
        // The mask 147 equals 146 only when scope and index both read unchanged and bit 1 is
        // clear.
        if ((changed and 147) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if the item is not a String or the index is out of range.
            val tag = items.get(index) as String
            `$composer`.startReplaceGroup(-1870064115)
            FollowTagChip(
                tag,
                false,
                null,
                `$composer`,
                0,
                6
            )
            Spacer(
                Modifier.width(6.dp),
                `$composer`,
6
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
