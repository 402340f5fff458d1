package com.example.wakayamaportal.transit

import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to a route preview's transfer count. */
internal object TransferCountProperty : PropertyReference1Impl(
    TransitRoutePreview::class.java,
    "transferCount",
    "getTransferCount()I",
    0,
) {
    /**
     * Returns the count boxed as Any; a receiver that is not a preview throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as TransitRoutePreview).transferCount
}
