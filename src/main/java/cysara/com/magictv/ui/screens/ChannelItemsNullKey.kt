/*
 * Ignores its argument and yields null for every item.
 */
package cysara.com.magictv.ui.screens

object ChannelItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
