package com.example.wakayamaportal.transit

import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to a route preview's arrival minutes. */
internal object ArrivalMinutesProperty : PropertyReference1Impl(
    TransitRoutePreview::class.java,
    "arrivalMinutes",
    "getArrivalMinutes()I",
    0,
) {
    /**
     * The receiver must be a TransitRoutePreview; anything else throws ClassCastException here.
     */
    override fun get(receiver: Any?): Any? = (receiver as TransitRoutePreview).arrivalMinutes
}
