/*
 * Composes one ChannelCard for each lazy-list index. invoke reads the Channel at that position in
 * items and marks it as a favorite when its id is in the set read from favoriteIdsState through
 * liveChannelsTabFavoriteIds. It wires two cached callbacks: one toggles the favorite through
 * viewModel, and the other passes the channel to onChannelSelected. Merged changed flags for scope
 * and index decide whether the item is recomposed or skipped, and a replace group and optional
 * trace events bracket the body.
 */
package cysara.com.magictv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cysara.com.magictv.data.model.Channel
import cysara.com.magictv.ui.MainViewModel

class ChannelItemsContent(
    private val items: List<Any?>,
    private val viewModel: MainViewModel,
    private val onChannelSelected: (Channel) -> Unit,
    private val favoriteIdsState: State<Set<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which arguments changed since the last composition.
        var dirty = changed
        // The composer checks scope only when the caller gave no flags in bits 0b0110. It records
        // 0b0100 if scope changed and 0b0010 otherwise.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index check uses its own slot: 0b00100000 marks a change and 0b00010000 marks no
        // change.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body can be skipped only when the masked dirty value is exactly 0b010010010 with bit
        // 0 clear. For example, changed = 146 skips both composer checks, masks to 146 and passes
        // false, which leads to skipToGroupEnd.
        if (composer.shouldExecute(dirty and 0b010010011 != 0b010010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // This throws if index is out of range for items or if the element there is not a
            // Channel.
            val channel = items[index] as Channel
            // endReplaceGroup must follow on this same path to keep the group structure balanced.
            composer.startReplaceGroup(-853979646)
            sourceInformation(
                composer,
                "CN(channel)*316@13741L40,317@13817L30,313@13571L298:MainScreen.kt#cw2t0d"
            )
            // The item is composed inside a composable lambda run with the given composer.
            val body: @Composable () -> Unit = {
            ChannelCard(
                channel = channel,
                isFavorite = channel.id in liveChannelsTabFavoriteIds(favoriteIdsState),
                onFavoriteClick = remember(viewModel, channel) { ChannelFavoriteToggle(viewModel, channel) },
                onClick = remember(onChannelSelected, channel) { ChannelSelect(onChannelSelected, channel) }
            )
            }
            // The body runs with this composer and a changed value of 0. Each remember keeps its
            // handler until one of its two keys changes, so the favorite and select callbacks are
            // rebuilt independently.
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
