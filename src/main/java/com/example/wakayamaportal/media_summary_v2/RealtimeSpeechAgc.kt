/*
 * Conditions 16-bit little-endian mono PCM chunks before sending. Each chunk passes through a
 * one-pole high-pass filter, then a voice/noise decision based on chunk RMS and peak against an
 * adaptive noise floor. Gain is smoothed: it chases a target RMS during speech, holds through a
 * hangover, and eases toward a low idle gain in silence. A per-sample gain ramp and a tanh soft
 * limiter finish the chunk. Filter memory, gain, noise floor and hangover carry across calls, so
 * chunks must be fed in stream order.
 */
package com.example.wakayamaportal.media_summary_v2

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 送信前の簡易スピーチ AGC（ゲイン制御とソフトリミッター）。
 *
 * 端末側で送信前の音声を整える。
 * - HPF: 低域ノイズを軽減
 * - 発話時はゲインを上げ、無音時は抑える
 * - 無音でもゼロ埋めせず環境ノイズを残す
 */
internal class RealtimeSpeechAgc(
    private val targetRms: Double = 4_200.0,
    private val maxGain: Double = 48.0,
    private val minGain: Double = 1.0,
    private val initialGain: Double = 4.0,
    private val sampleRateHz: Int = 16_000,
) {
    private var currentGain = initialGain.coerceIn(minGain, maxGain)
    private var noiseFloorRms = 8.0
    private var hangoverMsRemaining = 0.0
    private var hpfPrevIn = 0.0
    private var hpfPrevOut = 0.0

    fun process(pcm16kMono: ByteArray): ByteArray {
        val sampleCount = pcm16kMono.size / 2
        // An empty or one-byte buffer comes back as a copy, untouched.
        if (sampleCount <= 0) return pcm16kMono.copyOf()

        val filtered = DoubleArray(sampleCount)
        var prevIn = hpfPrevIn
        var prevOut = hpfPrevOut
        var sumSquares = 0.0
        var peakAbs = 0.0
        for (i in 0 until sampleCount) {
            val index = i * 2
            // Low byte is masked and high byte keeps its sign, giving a signed little-endian
            // sample.
            val lo = pcm16kMono[index].toInt() and 0xFF
            val hi = pcm16kMono[index + 1].toInt()
            val sample = ((hi shl 8) or lo).toDouble()
            val hp = HPF_ALPHA * (prevOut + sample - prevIn)
            prevIn = sample
            prevOut = hp
            filtered[i] = hp
            sumSquares += hp * hp
            val abs = kotlin.math.abs(hp)
            if (abs > peakAbs) peakAbs = abs
        }
        hpfPrevIn = prevIn
        hpfPrevOut = prevOut

        val rms = kotlin.math.sqrt(sumSquares / sampleCount)
        // For example, 1,000 bytes give 500 samples, which is 31.25 ms at 16 kHz.
        val chunkMs = sampleCount * 1_000.0 / sampleRateHz
        val noiseGate = max(7.0, noiseFloorRms * 1.45)
        val peakGate = (noiseFloorRms * 2.8).coerceAtLeast(28.0)
        val voiced = rms >= noiseGate && peakAbs >= peakGate

        // A quieter chunk pulls the floor down quickly (30% blend); unvoiced noise lifts it slowly
        // (4%); voiced chunks leave it unchanged. The floor stays within 3 to 220.
        if (rms < noiseFloorRms) {
            noiseFloorRms = (noiseFloorRms * 0.7 + rms * 0.3).coerceIn(3.0, 220.0)
        } else if (!voiced) {
            noiseFloorRms = (noiseFloorRms * 0.96 + rms * 0.04).coerceIn(3.0, 220.0)
        }

        val prevGain = currentGain
        val nextGain = when {
            voiced -> {
                hangoverMsRemaining = HANGOVER_MS
                // For example, RMS 100 wants gain 42; from gain 4 at the up rate 0.45, gain
                // becomes 4 + 38 × 0.45 = 21.1.
                val desired = (targetRms / max(rms, 1.0)).coerceIn(minGain, maxGain)
                val smooth = if (desired < currentGain) GAIN_DOWN_RATE else GAIN_UP_RATE
                (currentGain + (desired - currentGain) * smooth).coerceIn(minGain, maxGain)
            }
            hangoverMsRemaining > 0.0 -> {
                hangoverMsRemaining = (hangoverMsRemaining - chunkMs).coerceAtLeast(0.0)
                currentGain
            }
            else -> {
                // Idle gain heads to the lower of the clamped initial gain and 260 divided by the
                // floor. For example, a floor of 20 gives min(4, 13) = 4.
                val silenceTarget = min(
                    initialGain.coerceIn(minGain, maxGain),
                    (SILENCE_FLOOR_TARGET / max(noiseFloorRms, 10.0)).coerceIn(minGain, maxGain),
                )
                (currentGain + (silenceTarget - currentGain) * IDLE_GAIN_RATE).coerceIn(minGain, maxGain)
            }
        }
        // Caps gain so the chunk peak lands near 26,000; for example, a peak of 2,000 allows at
        // most 13.
        val peakGain = if (peakAbs > 1.0) {
            (PEAK_SAFE_CEILING / peakAbs).coerceAtLeast(minGain)
        } else {
            maxGain
        }
        val safePrevGain = min(prevGain, peakGain).coerceIn(minGain, maxGain)
        val safeNextGain = min(nextGain, peakGain).coerceIn(minGain, maxGain)
        currentGain = safeNextGain

        val out = ByteArray(pcm16kMono.size)
        // Gain ramps linearly across the chunk from the previous gain to the new one, avoiding a
        // step at the chunk boundary.
        val denom = max(1, sampleCount - 1).toDouble()
        for (i in 0 until sampleCount) {
            val t = i / denom
            val gain = safePrevGain + (safeNextGain - safePrevGain) * t
            var v = filtered[i] * gain
            // Above the knee, tanh compresses the excess so the output approaches but never
            // exceeds 32,500, which is inside the Short range.
            if (kotlin.math.abs(v) > PEAK_SOFT_KNEE) {
                val sign = if (v >= 0.0) 1.0 else -1.0
                val over = abs(v) - PEAK_SOFT_KNEE
                v = sign * (PEAK_SOFT_KNEE + PEAK_SOFT_RANGE * kotlin.math.tanh(over / PEAK_SOFT_RANGE))
            }
            val s = v.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            val index = i * 2
            out[index] = (s and 0xFF).toByte()
            out[index + 1] = ((s ushr 8) and 0xFF).toByte()
        }
        return out
    }

    /**
     * Gain and noise floor are kept, so levels learned so far still apply after a reset.
     */
    fun resetFilterState() {
        hpfPrevIn = 0.0
        hpfPrevOut = 0.0
        hangoverMsRemaining = 0.0
    }

    private companion object {
        const val HANGOVER_MS = 1_400.0
        const val GAIN_UP_RATE = 0.45
        const val GAIN_DOWN_RATE = 0.75
        const val IDLE_GAIN_RATE = 0.10
        const val HPF_ALPHA = 0.969
        const val SILENCE_FLOOR_TARGET = 260.0
        const val PEAK_LIMIT = 26_000.0
        const val PEAK_SOFT_KNEE = 26_000.0
        const val PEAK_SOFT_RANGE = 6_500.0
        const val PEAK_SAFE_CEILING = PEAK_LIMIT
    }
}
