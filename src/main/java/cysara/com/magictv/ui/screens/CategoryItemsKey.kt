/*
 * Converts an item-based key function into an index-based one over items.
 */
package cysara.com.magictv.ui.screens

class CategoryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
