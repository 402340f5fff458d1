/*
 * Binds MainActivity.reopenFreshBrowser to one activity as a one-argument function that passes the
 * given URL string straight through.
 */
package com.example.wakayamaportal

private class ReopenFreshBrowserReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.wakayamaportal.MainActivity::class.java, "reopenFreshBrowser", "reopenFreshBrowser(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(url: String) {
        (receiver as com.example.wakayamaportal.MainActivity).reopenFreshBrowser(url)
    }
}
