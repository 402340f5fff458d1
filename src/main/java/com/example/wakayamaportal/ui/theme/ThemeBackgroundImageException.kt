/*
 * A plain Exception subclass that carries only a message string.
 */
package com.example.wakayamaportal.ui.theme

class ThemeBackgroundImageException(message: String) : Exception(message)
