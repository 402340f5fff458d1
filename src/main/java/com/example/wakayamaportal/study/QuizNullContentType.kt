package com.example.wakayamaportal.study

/**
 * Returns null as the content type for any argument.
 */
private object QuizNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
