/*
 * Maps index i to key(items[i]); an index outside items throws.
 */
package com.selsavex.app.ui.component

internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
