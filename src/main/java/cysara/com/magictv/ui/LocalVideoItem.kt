/*
 * Pairs a local video's content Uri with a name for display.
 */
package cysara.com.magictv.ui

import android.net.Uri

data class LocalVideoItem(
    val uri: Uri,
    val name: String
)
