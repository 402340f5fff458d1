/*
 * Wraps MainActivity.openMoodleQuizHelper as a zero-argument callback bound to one activity; each
 * invoke casts the receiver and calls it.
 */
package com.example.wakayamaportal

private class OpenMoodleQuizHelperReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.wakayamaportal.MainActivity::class.java, "openMoodleQuizHelper", "openMoodleQuizHelper()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as com.example.wakayamaportal.MainActivity).openMoodleQuizHelper()
    }
}
