/*
 * Reads a stream fully into memory, throwing once the running total would pass a byte limit.
 */
package jp.pelbenix.transfer

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before each write, so exactly limit bytes still pass.
        require(output.size() + read <= limit) { "受信データが上限を超えています。" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
