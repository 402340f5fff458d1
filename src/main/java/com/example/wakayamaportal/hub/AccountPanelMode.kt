package com.example.wakayamaportal.hub

/**
 * Private to this file; nothing outside it can name these modes.
 */
private enum class AccountPanelMode { SIGN_IN, SIGN_UP, VERIFY, RECOVERY, RESET }
