/*
 * Reads a stream to the end in 32 KiB chunks and throws IllegalStateException once the total would
 * exceed the limit; it doesn't close the stream.
 */
@file:JvmName("BusConnectionPlannerKt")

package com.example.wakayamaportal.transit

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readGtfsBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024 * 32)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        check(output.size() + read <= limit) { "バス時刻データが大きすぎます。" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
