/*
 * Wraps MainActivity.isDevelopmentBuild as a no-argument function bound to one activity, returning
 * that method's Boolean on each invoke.
 */
package com.example.wakayamaportal

private class IsDevelopmentBuildReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.wakayamaportal.MainActivity::class.java, "isDevelopmentBuild", "isDevelopmentBuild()Z", 0), Function0<Any?> {
    override fun invoke(): kotlin.Boolean {
        return (receiver as com.example.wakayamaportal.MainActivity).isDevelopmentBuild()
    }
}
