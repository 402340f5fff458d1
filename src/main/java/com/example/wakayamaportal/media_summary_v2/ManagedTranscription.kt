/*
 * Drives a per-audio-file transcription request through a JSON journal kept next to the audio file
 * and a caller-supplied exchange function. requireManagedRetryIdentity refuses to retry an earlier
 * attempt that has no journal sidecar. withRelayFileLock runs a block while holding an exclusive
 * lock on a sidecar lock file. pollRelay loads the journal, sends an action for the stored request
 * id, records each response and the accumulated wait in the journal, and picks the next action
 * from the reported state. It stops with the transcript, TranscriptionDeferred or
 * TranscriptionBudgetExceeded.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

import org.json.JSONObject

internal fun requireManagedRetryIdentity(
    audio: File,
    previouslyAttempted: Boolean
) {
    // For audio "a.m4a" this checks "a.m4a.relay.json" and "a.m4a.relay.json.bak"; a first attempt
    // always passes.
    if (previouslyAttempted &&
        !File("${audio.path}.relay.json").exists() &&
        !File("${audio.path}.relay.json.bak").exists()
    ) {
        throw TranscriptionDeferred("legacy_partial_requires_reconciliation")
    }
}

internal fun <T> withRelayFileLock(
    audio: File,
    checkCancelled: () -> Unit,
    sleep: (Long) -> Unit,
    onWait: () -> Unit = {},
    block: () -> T
): T = RandomAccessFile(File("${audio.absolutePath}.relay.lock"), "rw").use { file ->
    val channel = file.channel
    // Uses nanoTime, so the 15-minute limit is unaffected by wall-clock changes.
    val started = System.nanoTime()
    var lock: FileLock? = null
    var notifiedWaiting = false
    while (lock == null) {
        checkCancelled()
        lock = try {
            // An OverlappingFileLockException means this JVM already holds the lock, so it is
            // treated like a busy lock held by another process.
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        }
        if (lock != null) break
        // onWait fires at most once per call, on the first failed attempt.
        if (!notifiedWaiting) {
            onWait()
            notifiedWaiting = true
        }
        // Give up after waiting 15 minutes for the lock.
        if (System.nanoTime() - started >= 15L * 60L * 1_000_000_000L) {
            throw TranscriptionDeferred("wait_limit")
        }
        sleep(100L)
    }
    // The lock is released after the block, even if it throws; the outer use then closes the file.
    lock.use { block() }
}

internal fun pollRelay(
    audio: File,
    checkCancelled: () -> Unit,
    sleep: (Long) -> Unit,
    onState: (JSONObject) -> Unit,
    now: () -> Long = System::currentTimeMillis,
    maxWaitMs: Long = 15L * 60L * 1000L,
    recoverEmptyResult: Boolean = false,
    exchange: (String, String) -> JSONObject
): String {
    val store = RelayJournal(audio)
    val journal = store.load()
    // A journal that already holds a non-blank transcript returns at once, without calling
    // exchange.
    journal.optString("transcript").takeIf { it.isNotBlank() }?.let { return it }
    val id = journal.getString("request_id")
    // A stored "rejected" response restarts with "resume"; any other state starts by asking for
    // "status".
    var action = if (journal.optJSONObject("response")?.optString("state") == "rejected") "resume" else "status"
    var unavailable = 0

    // On cancellation, tell the relay to cancel (best effort) before rethrowing.
    fun checkAndCancel() {
        try {
            checkCancelled()
        } catch (cancelled: Exception) {
            // Any failure of the cancel call is swallowed, so the original cancellation exception
            // still propagates.
            try { exchange(id, "cancel") } catch (_: Throwable) {}
            throw cancelled
        }
    }

    // Sleeps in slices of at most one second, recording the waited time in the journal.
    fun waitFor(ms: Long) {
        // A zero or negative request still runs one 1 ms slice, so cancellation is checked before
        // the next exchange.
        var remaining = ms.coerceAtLeast(1L)
        while (remaining > 0L) {
            checkAndCancel()
            val slice = minOf(remaining, 1_000L)
            // The limit is checked before sleeping: with waitedMs 899_500 and maxWaitMs 900_000, a
            // 1_000 ms slice defers without sleeping.
            if (journal.optLong("waitedMs") + slice > maxWaitMs) throw TranscriptionDeferred("wait_limit")
            journal.put("waitedMs", journal.optLong("waitedMs") + slice)
            // Saved after every slice, so a later call that loads the journal continues from the
            // accumulated total.
            store.save(journal)
            sleep(slice)
            remaining -= slice
        }
    }
    while (true) {
        checkAndCancel()
        val before = now()
        val response = try {
            exchange(id, action)
        } catch (_: IOException) {
            // Time spent in a failed exchange still counts toward waitedMs.
            journal.put("waitedMs", journal.optLong("waitedMs") + (now() - before).coerceAtLeast(0L))
            store.save(journal)
            onState(JSONObject().put("state", "waiting").put("reason", "central_unavailable").put("id", id))
            unavailable++
            if (unavailable >= 3) throw TranscriptionDeferred("central_unavailable")
            waitFor(5_000L)
            action = "status"
            continue
        }
        journal.put("waitedMs", journal.optLong("waitedMs") + (now() - before).coerceAtLeast(0L))
        val dispatchMigrationAt = response.optLong("preDispatchMigrationAt")
        // Resets the wait budget once per distinct preDispatchMigrationAt value; the old total is
        // kept in waitedMsBeforeMigration.
        if (dispatchMigrationAt > 0L &&
            response.optInt("attempts", -1) == 0 &&
            response.optString("state") in setOf(
                "waiting",
                "cancelled"
            ) &&
            !response.optBoolean("resultDeleted") &&
            journal.optLong("appliedPreDispatchMigrationAt") != dispatchMigrationAt
        ) {
            journal.put("waitedMsBeforeMigration", journal.optLong("waitedMs"))
            journal.put("waitedMs", 0).put("appliedPreDispatchMigrationAt", dispatchMigrationAt)
        }
        journal.put("response", response)
        // Copying the transcript lets the early return skip the network on a later call; getString
        // throws if a "done" response lacks it.
        if (response.optString("state") == "done") journal.put("transcript", response.getString("transcript"))
        store.save(journal)
        onState(response)
        if (response.optString("state") in setOf("running", "done", "waiting", "rejected")) unavailable = 0
        // A completed upstream response that produced no output at all can be retried once.
        val emptyRecoverable =
            response.optString("state") in setOf("empty_result", "unknown") &&
                response.optString("stage") == "missing_transcript_output" &&
                response.optInt("httpStatus") == 200 &&
                response.optJSONObject("responseDiagnostics")?.let { diagnostics ->
                    diagnostics.optString("status") == "completed" &&
                        diagnostics.optInt("textPartCount", -1) == 0 &&
                        diagnostics.optInt("legacyOutputCount", -1) == 0 &&
                        diagnostics.optInt("modelOutputCount", -1) == 0 &&
                        diagnostics.optInt("outputTokens", -1) == 0
                } == true
        // If the "recover_empty" request itself comes back empty, this is skipped and the state
        // handling below defers with "upstream_transcript_missing".
        if (recoverEmptyResult && emptyRecoverable && action != "recover_empty") {
            if (response.optInt("recoveryProtocol") != 1) {
                throw TranscriptionDeferred("recovery_protocol_required")
            }
            // emptyRecoveryRequested is persisted, so an exhausted recovery budget from an earlier
            // call defers here.
            if (journal.optBoolean("emptyRecoveryRequested") &&
                journal.optLong("waitedMs") >= maxWaitMs
            ) {
                throw TranscriptionDeferred("wait_limit")
            }
            // The first recovery gets a fresh wait budget; the previous total is kept in
            // waitedMsBeforeEmptyRecovery.
            if (!journal.optBoolean("emptyRecoveryRequested")) {
                journal.put("waitedMsBeforeEmptyRecovery", journal.optLong("waitedMs"))
                journal.put("waitedMs", 0).put("emptyRecoveryRequested", true)
                store.save(journal)
            }
            // A cancelled response is resumed first, so "recover_empty" is sent on a later pass;
            // neither path waits.
            action = if (response.optBoolean("cancelled")) "resume" else "recover_empty"
            continue
        }
        if (response.optString("state") != "done" && journal.optLong("waitedMs") >= maxWaitMs) {
            throw TranscriptionDeferred("wait_limit")
        }
        when (response.optString("state")) {
            "running" -> { waitFor(2_000L); action = "status" }
            "waiting" -> {
                // With nextAt 3_000 ms ahead, this waits three one-second slices, then submits; a
                // missing nextAt waits 5 seconds.
                waitFor((response.optLong("nextAt", now() + 5_000L) - now()).coerceAtLeast(1L))
                action = "submit"
            }
            "missing" -> action = "submit"
            "cancelled" -> action = "resume"
            "unavailable" -> {
                unavailable++
                if (unavailable >= 3) throw TranscriptionDeferred("central_unavailable")
                waitFor((response.optLong("nextAt", now() + 5_000L) - now()).coerceAtLeast(1L))
                action = "status"
            }
            "oversize" -> throw TranscriptionBudgetExceeded(response.getLong("maxDurationMs"))
            "done" -> return journal.getString("transcript")
            "empty_result" -> throw TranscriptionDeferred("upstream_transcript_missing")
            else -> {
                val reason = if (
                    response.optString("state") == "unknown" &&
                    response.optString("stage") == "missing_transcript_output"
                ) {
                    "upstream_transcript_missing"
                } else {
                    // Uses the response's reason, falling back to its state name.
                    response.optString("reason", response.optString("state"))
                }
                throw TranscriptionDeferred(reason)
            }
        }
    }
}
