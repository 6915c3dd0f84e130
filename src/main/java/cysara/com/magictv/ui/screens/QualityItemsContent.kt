/*
 * Composes one quality filter chip for each lazy-list index. invoke reads the FilterQuality at
 * that position in items. It marks the chip selected when the value read from selectedQualityState
 * through liveChannelsTabSelectedQuality equals that quality, and it routes clicks to a cached
 * FilterQualityClick holding viewModel and the quality. Changed flags for scope and index decide
 * whether the item is recomposed or skipped, with a replace group and optional trace events around
 * the body.
 */
package cysara.com.magictv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cysara.com.magictv.data.model.FilterQuality
import cysara.com.magictv.ui.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
class QualityItemsContent(
    private val items: Array<Any?>,
    private val viewModel: MainViewModel,
    private val selectedQualityState: State<FilterQuality>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)250@12434L22:LazyDsl.kt#428nma")
        // Mark which arguments changed since the last composition.
        var dirty = changed
        // When the caller supplied nothing in bits 0b0110, the composer compares scope itself. It
        // marks 0b0100 for a change or 0b0010 for none.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Index gets the same treatment in bits 0b00110000.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skipping requires the masked flags to equal 0b010010010 with bit 0 clear. For example,
        // an incoming changed value of 146 bypasses both checks, masks to 146 and yields false, so
        // skipToGroupEnd reuses the previous chip.
        if (composer.shouldExecute(dirty and 0b010010011 != 0b010010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1781742563,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:250)"
                )
            }
            // This throws if index is outside items or if the element there is not a
            // FilterQuality.
            val quality = items[index] as FilterQuality
            // This group must be closed by endReplaceGroup before the optional trace end.
            composer.startReplaceGroup(2069837782)
            sourceInformation(
                composer,
                "CN(quality)*286@12572L38,287@12640L29,284@12471L216:MainScreen.kt#cw2t0d"
            )
            // The item is composed inside a composable lambda run with the given composer.
            val body: @Composable () -> Unit = {
            FilterChip(
                selected = liveChannelsTabSelectedQuality(selectedQualityState) == quality,
                onClick = remember(viewModel, quality) { FilterQualityClick(viewModel, quality) },
                label = { FilterQualityLabel(quality) }
            )
            }
            // The body runs with this composer and a changed value of 0. remember keeps one click
            // handler for each viewModel and quality pair across recompositions.
            @Suppress("UNCHECKED_CAST")
            (body as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
