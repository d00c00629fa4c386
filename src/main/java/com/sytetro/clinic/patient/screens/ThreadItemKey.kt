/*
 * Turns an item-to-key function into an index-to-key lookup over items.
 */
package com.sytetro.clinic.patient.screens

class ThreadItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
