/*
 * Lists the icon shapes that RecorderSymbolDrawable knows how to draw.
 */
package com.example.wakayamaportal.study

enum class RecorderSymbol {
    BACK, NEXT, EXPAND, COLLAPSE, RECORD, PAUSE, PLAY, STOP, LOCK
}
