/*
 * Looks up the list element at an index and returns key applied to it.
 */
package cysara.com.magictv.ui.screens

class ChannelItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
