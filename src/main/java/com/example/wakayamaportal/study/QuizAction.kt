/*
 * Defines a fixed set of three quiz action values with no behaviour.
 */
package com.example.wakayamaportal.study

enum class QuizAction {
    EVIDENCE,
    ASK,
    GENERATE
}
