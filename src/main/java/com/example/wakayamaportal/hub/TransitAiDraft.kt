/*
 * Holds a transit draft: stations, campus schedules with optional holiday variants, walk minutes
 * each way, sources, notes and a verification flag, with optional text fields defaulting to empty.
 */
package com.example.wakayamaportal.hub

data class TransitAiDraft(
    val homeStation: String,
    val boardingNankaiStation: String = "",
    val toCampusSchedule: String,
    val toCampusHolidaySchedule: String = "",
    val fromCampusSchedule: String,
    val fromCampusHolidaySchedule: String = "",
    val campusWalkMinutes: Int,
    val returnWalkMinutes: Int,
    val routePreference: String = "",
    val dataSource: String = "",
    val sourceUrls: List<String> = emptyList(),
    val notes: List<String>,
    val needsVerification: Boolean,
)
