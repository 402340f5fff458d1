package com.example.wakayamaportal.media_summary_v2

/** 要約する音声の出どころ。名前がジョブ JSON に保存される。 */
enum class MediaSummarySourceType {
    RECORDING,
    MOODLE_AUDIO,
    PICKED_FILE
}
