/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.evrerix.requestapp.ui.history

private class ItemKeyLookup<T>(private val key: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any?
{
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
