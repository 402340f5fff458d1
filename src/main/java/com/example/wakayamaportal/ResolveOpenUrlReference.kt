/*
 * Exposes MainActivity.resolveOpenUrl, bound to one activity, as a function from a URL string to
 * the activity's result.
 */
package com.example.wakayamaportal

private class ResolveOpenUrlReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.wakayamaportal.MainActivity::class.java, "resolveOpenUrl", "resolveOpenUrl(Ljava/lang/String;)Ljava/lang/String;", 0), Function1<String, Any?> {
    /**
     * The String? return type lets a null result pass through unchanged.
     */
    override fun invoke(url: String): String? {
        return (receiver as com.example.wakayamaportal.MainActivity).resolveOpenUrl(url)
    }
}
