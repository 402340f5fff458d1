/*
 * Key function that ignores its item and always returns null.
 */
package com.example.wakayamaportal.study

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
