/*
 * Binds MainActivity.openCurrentPageExternally to one activity as a no-argument function; each
 * invoke casts the receiver and calls it.
 */
package com.example.wakayamaportal

private class OpenCurrentPageExternallyReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.example.wakayamaportal.MainActivity::class.java, "openCurrentPageExternally", "openCurrentPageExternally()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as com.example.wakayamaportal.MainActivity).openCurrentPageExternally()
    }
}
