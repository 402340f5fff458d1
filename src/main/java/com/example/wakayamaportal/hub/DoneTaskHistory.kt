/*
 * Unions an existing fingerprint set with the fingerprints of every DONE task.
 */
package com.example.wakayamaportal.hub

fun mergeDoneTaskFingerprintHistory(
    existing: Set<String>,
    tasks: List<HubTask>,
): Set<String> {
    // Set union never drops existing entries and collapses duplicates.
    return existing + tasks
        .asSequence()
        .filter { it.status == TaskStatus.DONE }
        .flatMap { it.doneTaskFingerprints().asSequence() }
        .toSet()
}
