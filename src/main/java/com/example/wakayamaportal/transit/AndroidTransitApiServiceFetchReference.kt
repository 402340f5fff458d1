/*
 * Wraps a bound receiver as a one-argument function from String to JSON, and reports itself as a
 * reference to the companion's default fetch method.
 */
package com.example.wakayamaportal.transit

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/** Bound reference to the companion's default JSON fetcher. */
internal class AndroidTransitApiServiceFetchReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    AndroidTransitApiService.Companion::class.java,
    "defaultFetchTransitJson",
    "defaultFetchTransitJson\$app(Ljava/lang/String;)Lorg/json/JSONObject;",
    0,
), (String) -> Any? {
    /**
     * The receiver must be the companion instance, or the cast throws.
     */
    override fun invoke(url: String): JSONObject =
        (receiver as AndroidTransitApiService.Companion).defaultFetchTransitJson(url)
}
