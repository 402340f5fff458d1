/*
 * Maps each recorder symbol to the desk grid of a matching shared UI symbol, so the recorder
 * controls reuse the hub's icon drawings. LOCK borrows the shield grid.
 */
package com.example.wakayamaportal.study

import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.hub.deskSymbolGrids

internal fun RecorderSymbol.deskGrid(): List<String>? = when (this) {
    RecorderSymbol.BACK -> deskSymbolGrids[UiSymbol.Back]
    RecorderSymbol.NEXT -> deskSymbolGrids[UiSymbol.ChevronRight]
    RecorderSymbol.EXPAND -> deskSymbolGrids[UiSymbol.ArrowDown]
    RecorderSymbol.COLLAPSE -> deskSymbolGrids[UiSymbol.ArrowUp]
    RecorderSymbol.PAUSE -> deskSymbolGrids[UiSymbol.Pause]
    RecorderSymbol.PLAY -> deskSymbolGrids[UiSymbol.Play]
    RecorderSymbol.STOP -> deskSymbolGrids[UiSymbol.Stop]
    RecorderSymbol.LOCK -> deskSymbolGrids[UiSymbol.Shield]
    // RECORD has no grid, so callers must handle null for it.
    RecorderSymbol.RECORD -> null
}
