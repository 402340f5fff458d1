package com.example.wakayamaportal.hub

/**
 * Which form the signed-out account panel shows. SIGN_UP can lead to VERIFY, and RECOVERY always
 * leads to RESET after a successful send.
 */
internal enum class AccountPanelMode { SIGN_IN, SIGN_UP, VERIFY, RECOVERY, RESET }
