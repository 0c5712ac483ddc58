/*
 * Gives every item the same content type, null, whatever the input.
 */
package com.evrerix.requestapp.ui.form

object FormScreenItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
