/*
 * Decodes protobuf wire-format bytes inside the window from pos up to end. Callers drive
 * forEachField, read a field's value with a typed reader and return true, or return false so the
 * value is skipped. readMessage returns a child reader over the same array, bounded by the message
 * length, while this reader moves past it. Truncated or malformed input throws
 * IllegalStateException.
 */
package com.example.wakayamaportal.transit

class ProtoReader(
    private val bytes: ByteArray,
    private var pos: Int = 0,
    private val end: Int = bytes.size,
) {
    fun hasMore(): Boolean = pos < end

    /**
     * Each byte adds its low 7 bits, lowest group first, until a byte with a clear high bit; bytes
     * 0xAC 0x02 give 44 + 2×128 = 300.
     */
    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            check(pos < end) { "位置情報のデータが途中で切れています。" }
            val b = bytes[pos++].toInt()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            check(shift < 64) { "位置情報のデータの形式が正しくありません。" }
        }
    }

    private fun readFixed32(): Int {
        check(pos + 4 <= end) { "位置情報のデータが途中で切れています。" }
        val result = (bytes[pos].toInt() and 0xFF) or
            ((bytes[pos + 1].toInt() and 0xFF) shl 8) or
            ((bytes[pos + 2].toInt() and 0xFF) shl 16) or
            ((bytes[pos + 3].toInt() and 0xFF) shl 24)
        pos += 4
        return result
    }

    fun readFloat(): Float = Float.fromBits(readFixed32())

    fun readDouble(): Double {
        // Masking keeps the low word's sign bit from filling the upper 32 bits.
        val low = readFixed32().toLong() and 0xFFFFFFFFL
        val high = readFixed32().toLong()
        return Double.fromBits((high shl 32) or low)
    }

    private fun readLength(): Int {
        val length = readVarint()
        // The length must fit in the bytes left before end, so no child reader or string reaches
        // past this window.
        check(length in 0..(end - pos).toLong()) { "位置情報のデータが途中で切れています。" }
        return length.toInt()
    }

    fun readMessage(): ProtoReader {
        val length = readLength()
        val child = ProtoReader(bytes, pos, pos + length)
        pos += length
        return child
    }

    fun readString(): String {
        val length = readLength()
        val text = String(bytes, pos, length, Charsets.UTF_8)
        pos += length
        return text
    }

    fun skip(wireType: Int) {
        when (wireType) {
            0 -> readVarint()
            1 -> { check(pos + 8 <= end) { "位置情報のデータが途中で切れています。" }; pos += 8 }
            2 -> { val length = readLength(); pos += length }
            5 -> { check(pos + 4 <= end) { "位置情報のデータが途中で切れています。" }; pos += 4 }
            else -> error("位置情報のデータの形式が正しくありません。")
        }
    }

    inline fun forEachField(block: (field: Int, wireType: Int) -> Boolean) {
        while (hasMore()) {
            val key = readVarint()
            val wireType = (key and 0x7).toInt()
            // The field number sits above three wire-type bits, so key 0x12 is field 2 with wire
            // type 2.
            if (!block((key ushr 3).toInt(), wireType)) skip(wireType)
        }
    }
}
