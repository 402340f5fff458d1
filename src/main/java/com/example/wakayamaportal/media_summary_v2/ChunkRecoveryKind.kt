/*
 * Five plain constants with no fields or behaviour of their own.
 */
package com.example.wakayamaportal.media_summary_v2

enum class ChunkRecoveryKind { SAVED, LOOKUP, LEGACY_UNKNOWN, UNSENT, MISSING_AUDIO }
