/*
 * Each public sound is a list of segments run on a private builder, which appends samples to one
 * shared list in call order. play checks the user setting and audio state, then renders and plays
 * on a background coroutine. Any failure during playback is swallowed.
 */
package com.ralvitec.fleet

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Synthesized in-app sounds. Each passage is rendered into a 16-bit mono PCM buffer and
 * played once through a static AudioTrack, only when sounds are enabled, the ringer is in
 * normal mode and the media volume is not muted.
 */
object FleetSounds {
    /**
     * At 22050 Hz each 340 ms horn is 340 * 22050 / 1000 = 7497 samples, and the 145 ms gap is
     * 3197 samples.
     */
    fun hornPair(context: Context) = play(context) {
        horn(340); silence(145); horn(340)
    }

    fun celebrate(context: Context) = play(context) {
        noise(550, 0.1); silence(80); claps(850); silence(80); horn(260); silence(130); horn(260)
    }

    private fun play(context: Context, build: WaveBuilder.() -> Unit) {
        if (!FleetExperiencePreferences.soundsEnabled(context)) return
        val am = context.getSystemService(AudioManager::class.java)
        if (am == null || am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val builder = WaveBuilder().apply(build)
                val pcm = builder.samples.toShortArray()
                // The buffer size is pcm.size * 2 because each 16-bit sample takes two bytes, so
                // the whole passage fits one static write.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.size * 2)
                    .build()
                track.setVolume(1f)
                track.write(pcm, 0, pcm.size)
                track.play()
                // Waits for the buffer's playing time plus a 100 ms margin before stopping. For
                // hornPair, 18191 samples * 1000 / 22050 = 824 ms, so the delay is 924 ms.
                delay(pcm.size * 1000L / SAMPLE_RATE + 100)
                track.stop()
                track.release()
            }
        }
    }

    private class WaveBuilder {
        val samples = mutableListOf<Short>()

        fun silence(ms: Int) {
            // Integer division truncates, so a segment can be slightly shorter than asked.
            val n = ms * SAMPLE_RATE / 1000
            repeat(n) { samples.add(0) }
        }

        fun horn(ms: Int) {
            val n = ms * SAMPLE_RATE / 1000
            // Fixed 35 ms attack and 75 ms release, in samples
            val attack = 0.035 * SAMPLE_RATE
            val release = 0.075 * SAMPLE_RATE
            for (i in 0 until n) {
                val t = i.toDouble() / SAMPLE_RATE
                // Rises linearly over the first 771.75 samples and falls over the last 1653.75, so
                // each horn starts and ends at zero.
                val envelope = minOf(1.0, i / attack) * minOf(1.0, (n - i) / release)
                val vibrato = 1 + 0.006 * sin(2 * PI * 7.2 * t)
                // The partial weights sum to 1.0, and vibrato shifts all three pitches by up to
                // 0.6% at 7.2 Hz.
                val tone = 0.54 * sin(2 * PI * 248 * vibrato * t) +
                    0.31 * sin(2 * PI * 316 * vibrato * t) +
                    0.15 * sin(2 * PI * 496 * vibrato * t)
                samples.add((tone * envelope * 0.86 * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort())
            }
        }

        fun noise(ms: Int, level: Double) {
            val n = ms * SAMPLE_RATE / 1000
            for (i in 0 until n) {
                // A half-sine envelope that is zero at both ends of the burst.
                val envelope = maxOf(0.0, sin(PI * i / n))
                val value = Random.nextDouble(-1.0, 1.0) * envelope * level
                samples.add((value * Short.MAX_VALUE).toInt().toShort())
            }
        }

        fun claps(ms: Int) {
            repeat(7) {
                noise(55, 0.5)
                // For claps(850): 850 / 7 = 121, so each 55 ms burst gets a 66 ms gap. The gap
                // never drops below 20 ms.
                silence(maxOf(20, ms / 7 - 55))
            }
        }
    }

    private const val SAMPLE_RATE = 22050
}
