/*
 * Binds MainActivity.currentBrowserChromeTheme to one activity as a no-argument function; each
 * invoke calls it anew.
 */
package com.example.wakayamaportal

private class CurrentBrowserChromeThemeReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    com.example.wakayamaportal.MainActivity::class.java,
    "currentBrowserChromeTheme",
    "currentBrowserChromeTheme()Lcom/example/wakayamaportal/BrowserChromeTheme;",
    0
), Function0<Any?> {
    override fun invoke(): com.example.wakayamaportal.BrowserChromeTheme {
        // The receiver must be a MainActivity, or this cast throws ClassCastException.
        return (receiver as com.example.wakayamaportal.MainActivity).currentBrowserChromeTheme()
    }
}
