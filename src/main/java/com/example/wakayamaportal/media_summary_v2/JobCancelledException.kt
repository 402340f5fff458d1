package com.example.wakayamaportal.media_summary_v2

/** ジョブが取り消されたことを示す。 */
internal class JobCancelledException : RuntimeException()
