/*
 * Applies contentType to the list element at the given index.
 */
package cysara.com.magictv.ui.screens

class ChannelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
