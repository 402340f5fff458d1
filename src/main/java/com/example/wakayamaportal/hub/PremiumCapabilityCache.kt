/*
 * Keeps one process-wide premium capability snapshot in an AtomicReference. loadOrRefresh finds
 * the signed-in user and returns a cached entry for that user if it is under a minute old.
 * Otherwise it fetches through fetchPremiumAccess and stores the result with update. current reads
 * the entry back and hides entries that belong to another user.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.ai.AiAccess
import java.util.concurrent.atomic.AtomicReference

object PremiumCapabilityCache {
    /**
     * An entry is reused while under this age: fetched at t, it is served up to t+59,999 ms and
     * refetched from t+60,000.
     */
    private const val TTL_MILLIS = 60_000L
    private val cached = AtomicReference<Entry?>(null)

    fun current(accountUserId: String = ""): PremiumCapabilitySnapshot {
        val entry = cached.get() ?: return PremiumCapabilitySnapshot()
        val snapshot = entry.snapshot
        // A blank ID on either side skips the user check, so a call with no argument returns
        // whatever is cached.
        if (
            accountUserId.isNotBlank() &&
            snapshot.accountUserId.isNotBlank() &&
            snapshot.accountUserId != accountUserId
        ) {
            return PremiumCapabilitySnapshot()
        }
        return snapshot
    }

    fun update(snapshot: PremiumAccessSnapshot) {
        val state = snapshot.state
        cached.set(
            Entry(
            snapshot = PremiumCapabilitySnapshot(
                active = state.active,
                modelLabel = state.modelLabel,
                realtimeTranscription = state.realtimeTranscription,
                loaded = true,
                accountUserId = snapshot.accountUserId,
            ),
            fetchedAtMillis = System.currentTimeMillis(),
        ))
    }

    fun invalidate() {
        cached.set(null)
    }

    suspend fun loadOrRefresh(
        context: Context,
        force: Boolean = false,
    ): PremiumCapabilitySnapshot {
        val appContext = context.applicationContext
        // Any failure while reading the session counts as signed out.
        val userId = runCatching {
            SupabaseAccountService(appContext).currentSession(false)?.userId.orEmpty()
        }.getOrDefault("")
        if (userId.isBlank()) {
            // When signed out, the cache is cleared and an empty snapshot marked loaded is
            // returned.
            invalidate()
            return PremiumCapabilitySnapshot(loaded = true)
        }

        val current = cached.get()
        val now = System.currentTimeMillis()
        if (
            !force &&
            current != null &&
            current.snapshot.accountUserId == userId &&
            now - current.fetchedAtMillis < TTL_MILLIS
        ) {
            return current.snapshot
        }
        // When AI is locked, nothing is fetched and the cache is left untouched.
        if (!AiAccess.isAiUnlocked(appContext)) {
            return PremiumCapabilitySnapshot(loaded = true, accountUserId = userId)
        }
        val result = fetchPremiumAccess(appContext)
        if (result.isSuccess) {
            update(result.getOrThrow())
            return this.current(userId)
        }
        // A failed fetch falls back to this user's earlier entry, even if it is stale.
        if (current != null && current.snapshot.accountUserId == userId) return current.snapshot
        return PremiumCapabilitySnapshot(loaded = true, accountUserId = userId)
    }

    private data class Entry(
        val snapshot: PremiumCapabilitySnapshot,
        val fetchedAtMillis: Long,
    )
}
