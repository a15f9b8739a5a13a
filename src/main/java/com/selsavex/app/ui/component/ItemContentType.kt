/*
 * Turns a per-item contentType function into a per-index one: index i yields
 * contentType(items[i]).
 */
package com.selsavex.app.ui.component

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
