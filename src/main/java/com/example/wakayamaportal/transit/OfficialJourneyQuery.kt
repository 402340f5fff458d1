/*
 * Holds the inputs of one journey search (an eight-digit date, two station names, a minute of the
 * day and an arrival or departure flag) and rejects bad values with Japanese messages.
 */
package com.example.wakayamaportal.transit

import java.time.LocalDate
import java.time.format.DateTimeFormatter

data class OfficialJourneyQuery(
    val dateKey: String,
    val from: String,
    val to: String,
    val minute: Int,
    val arrival: Boolean,
    val preference: String = "",
    val latestDepartureMinute: Int? = null,
    val earliestDepartureMinute: Int? = null
) {
    fun validate() {
        require(dateKey.matches(Regex("[0-9]{8}"))) { "日付を確認してください。" }
        // The regex accepts any eight digits, so this parse is what throws for a date that does
        // not exist.
        LocalDate.parse(dateKey, DateTimeFormatter.BASIC_ISO_DATE)
        require(from.isNotBlank() && to.isNotBlank() && from.length <= 80 && to.length <= 80 && from != to) {
            "出発・到着駅を確認してください。"
        }
        require(preference.length <= 240) { "列車条件は240文字以内にしてください。" }
        // Minutes count from midnight, so 0..1439 covers one day; 08:30 is 510.
        require(minute in 0..1439) { "時刻を確認してください。" }
        latestDepartureMinute?.let {
            require(it in 0..1439) { "出発時刻を確認してください。" }
        }
        earliestDepartureMinute?.let {
            require(it in 0..1439) { "乗車時刻を確認してください。" }
        }
    }
}
