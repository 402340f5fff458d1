/*
 * The two journey search directions, each with an integer value.
 */
package com.example.wakayamaportal.transit

enum class NankaiOfficialJourneySearchType(val value: Int) {
    DEPARTURE(0),
    ARRIVAL(1)
}
