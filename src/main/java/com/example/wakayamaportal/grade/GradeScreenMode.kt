/*
 * Two grade screen states: the search form or the result table.
 */
package com.example.wakayamaportal.grade

enum class GradeScreenMode {
    SEARCH,
    RESULT,
}
