/*
 * Stores one video and passes it to onLocalVideoSelected when invoked, behaving the same as
 * LocalVideoSelectAction.
 */
package cysara.com.magictv.ui.screens

import cysara.com.magictv.ui.LocalVideoItem

internal class LocalVideoSelectNestedAction(
    private val onLocalVideoSelected: (LocalVideoItem) -> Unit,
    private val video: LocalVideoItem,
) : () -> Unit {
    override fun invoke() {
        onLocalVideoSelected(video)
    }
}
