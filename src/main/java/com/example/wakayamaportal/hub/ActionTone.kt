/*
 * Five tones an action can carry, from DEFAULT to CRITICAL.
 */
package com.example.wakayamaportal.hub

internal enum class ActionTone { DEFAULT, INFO, CAUTION, POSITIVE, CRITICAL }
