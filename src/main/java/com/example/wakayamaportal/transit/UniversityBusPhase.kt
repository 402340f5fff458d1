/*
 * Lists the four stages a university bus departure can be in.
 */
package com.example.wakayamaportal.transit

enum class UniversityBusPhase { SCHEDULED, APPROACHING, AT_UNIVERSITY, DEPARTED }
