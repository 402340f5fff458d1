/*
 * Defines the two modes, WALK and BUS, that an AndroidCampusAccessComparison carries.
 */
package com.example.wakayamaportal.transit

enum class AndroidCampusAccessMode {
    WALK, BUS
}
