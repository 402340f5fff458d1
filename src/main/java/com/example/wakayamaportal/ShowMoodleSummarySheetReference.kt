/*
 * Adapts MainActivity.showMoodleSummarySheet, whose descriptor takes a String, to a no-argument
 * function bound to one activity.
 */
package com.example.wakayamaportal

private class ShowMoodleSummarySheetReference(receiver: Any?) : kotlin.jvm.internal.AdaptedFunctionReference(0, receiver, com.example.wakayamaportal.MainActivity::class.java, "showMoodleSummarySheet", "showMoodleSummarySheet(Ljava/lang/String;)V", 0), Function0<Any?> {
    /**
     * Calling it without arguments means that String parameter takes its default value.
     */
    override fun invoke() {
        (receiver as com.example.wakayamaportal.MainActivity).showMoodleSummarySheet()
    }
}
