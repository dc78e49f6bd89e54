/*
 * Tests the AudioRecorder module through Host with a microphone that gives quiet noise plus a loud
 * tone during chosen windows, paced at 16 kHz real time. Each test starts capture, waits in real
 * time for events while host.pause keeps the main looper running, and checks the onSpeechState,
 * onVoiceSegment, onAudioPcm and onAudioAmplitude events and the WAV files written. Speech output
 * is checked through Robolectric's TextToSpeech shadow, whose engine must be initialised by the
 * test. tearDown invalidates the modules so that capture stops between tests.
 */
package com.mibelia.voice

import android.Manifest
import android.speech.tts.TextToSpeech
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.mibelia.example.Host
import com.mibelia.example.PacedMicrophone
import com.mibelia.example.Result
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AudioRecorderModuleTest {
  private val host = Host {}
  /**
   * Kept so speak can be called with a Result of the test's own, without host.call waiting for it.
   */
  private val recorder = host.modules.getValue("AudioRecorder") as AudioRecorderModule

  @After
  fun tearDown() = host.modules.values.forEach { it.invalidate() }

  private fun call(method: String, vararg args: Any?) = host.call("AudioRecorder", method, *args)

  /** The microphone: quiet room noise, with a loud 440 Hz tone during each window (in seconds). */
  private fun microphone(vararg loud: ClosedFloatingPointRange<Double>) =
    ShadowAudioRecord.setSource(PacedMicrophone(16000) { i ->
      val t = i / 16000.0
      // Sample i falls at i / 16000 s, so sample 9600 is at 0.6 s; the tone peaks at 8000, the
      // noise stays within ±60.
      if (loud.any { t in it }) (8000 * sin(2 * PI * 440 * t)).toInt() else Random.nextInt(-60, 60)
    })

  /**
   * Events whose data isn't a map fail the cast.
   */
  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second as ReadableMap }

  /**
   * The speaking flags in the order the events came, so one utterance reads [true, false].
   */
  private fun speechStates() = events("onSpeechState").map { it.getBoolean("speaking") }

  /**
   * Polls every 20 ms while the looper runs, then asserts once more, so a timeout fails with the
   * given time.
   */
  private fun waitFor(ms: Long, condition: () -> Boolean) {
    val end = Instant.now().plusMillis(ms)
    while (!condition() && Instant.now().isBefore(end)) host.pause(20)
    assertTrue("condition not met in $ms ms", condition())
  }

  /**
   * The PCM bytes an onAudioPcm event carries as base64.
   */
  private fun pcm(event: ReadableMap) = Base64.decode(event.getString("data"), Base64.DEFAULT)

  @Test
  fun checkPermissionFollowsRecordAudio() {
    // Host's init granted RECORD_AUDIO.
    assertEquals(true, call("checkPermission").value)
    shadowOf(host.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(false, call("checkPermission").value)
  }

  @Test
  fun startSegmentsAnUtteranceIntoWav() {
    microphone(0.6..1.6)
    // The JSONObject reaches start as a ReadableMap through Host's conversion.
    val started = call("start", JSONObject("{\"segments\":true}")).value as ReadableMap
    assertEquals(16000, started.getInt("sampleRate"))
    waitFor(4000) { events("onVoiceSegment").isNotEmpty() }
    // The tone from 0.6 to 1.6 s gives exactly one utterance.
    assertEquals(listOf(true, false), speechStates())
    assertTrue(events("onAudioAmplitude").isNotEmpty())

    val segment = events("onVoiceSegment").single()
    val file = File(segment.getString("filePath")!!)
    assertEquals(host.application.cacheDir, file.parentFile)
    val bytes = file.readBytes()
    val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(bytes, 0, 4))
    // The WAV header: mono at offset 22, 16000 Hz at 24, and the data length at 40, after which
    // the 44-byte header ends.
    assertEquals(1, wav.getShort(22).toInt())
    assertEquals(16000, wav.getInt(24))
    val dataLength = wav.getInt(40)
    assertEquals(file.length() - 44, dataLength.toLong())
    // 2 bytes per sample and 16 samples per ms: 28800 bytes are 14400 samples, 900 ms.
    assertEquals(dataLength / 2 / 16.0, segment.getDouble("durationMs"), 0.001)
    // Pre-roll, about a second of speech and at most 250 ms of its trailing silence.
    assertTrue(segment.getDouble("durationMs") in 1500.0..1900.0)
    assertEquals(true, call("stop").value)
  }

  @Test
  fun stopWhileSpeakingWritesTheLastSegment() {
    // The tone lasts past the stop, so the utterance is still open when stop is called.
    microphone(0.6..5.0)
    // A null options map leaves every option at its default.
    call("start", null)
    waitFor(3000) { speechStates() == listOf(true) }
    host.pause(300)
    call("stop")
    assertEquals(listOf(true, false), speechStates())
    assertEquals(1, events("onVoiceSegment").size)
  }

  @Test
  fun eventEmitterHooksAreCallable() {
    // An unsettled Result also has a null code, so this passes whether or not these methods take a
    // promise, as long as they exist and don't reject.
    assertEquals(null, call("addListener", "onVoiceSegment").code)
    assertEquals(null, call("removeListeners", 1).code)
  }

  @Test
  fun startWithoutPermissionRejects() {
    shadowOf(host.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // Without RECORD_AUDIO, start rejects.
    assertEquals("PERMISSION_DENIED", call("start", null).code)
  }

  @Test
  fun streamSendsAbout100msOf24kHzPcm() {
    // A tone throughout, with segments off, so only the stream and amplitude run.
    microphone(0.0..5.0)
    call("start", JSONObject("{\"stream\":true,\"segments\":false}"))
    waitFor(2000) { events("onAudioPcm").size >= 3 }
    call("stop")
    for (event in events("onAudioPcm")) {
      val bytes = pcm(event).size
      // 100 ms at 24 kHz is 2400 samples of 2 bytes, 4800 bytes; each chunk may be off by 10.
      assertTrue("$bytes bytes", bytes in 4790..4810)
    }
    // A peak above 7000 in the second chunk shows that the 8000-amplitude tone came through the
    // change from 16 kHz to 24 kHz.
    val samples = ByteBuffer.wrap(pcm(events("onAudioPcm")[1])).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    assertTrue((0 until samples.limit()).maxOf { samples.get(it).toInt() } > 7000)
    // With segments off, no speech state is reported.
    assertTrue(events("onSpeechState").isEmpty())
  }

  @Test
  fun setOptionsRetunesWhileCapturing() {
    microphone(0.6..5.0)
    call("start", JSONObject("{\"segments\":true}"))
    waitFor(3000) { speechStates() == listOf(true) }
    // Streaming is off until setOptions turns it on.
    assertTrue(events("onAudioPcm").isEmpty())
    call("setOptions", JSONObject("{\"segments\":false,\"stream\":true}"))
    // Switching segments off mid-utterance ends it with false and starts the stream, and no
    // segment is written for it.
    waitFor(1000) { speechStates() == listOf(true, false) && events("onAudioPcm").isNotEmpty() }
    host.pause(200)
    assertTrue(events("onVoiceSegment").isEmpty())
    call("stop")
  }

  @Test
  fun pauseGatesCaptureAndFlushCutsTheUtterance() {
    // Two tone windows: the first falls wholly inside the pause, the second starts after it.
    microphone(0.6..1.4, 2.0..6.0)
    call("start", JSONObject("{\"stream\":true}"))
    call("pause")
    // 1700 ms covers the first tone window, 0.6 to 1.4 s, while paused.
    host.pause(1700)
    assertTrue(speechStates().isEmpty())
    // Only chunks wholly inside the paused span are checked: there must be one, and every byte
    // must be zero.
    val gated = events("onAudioPcm").drop(1).dropLast(1)
    assertTrue(gated.isNotEmpty() && gated.all { event -> pcm(event).all { it == 0.toByte() } })

    call("resume")
    // Resumed, the second tone window from 2.0 s starts an utterance.
    waitFor(2000) { speechStates() == listOf(true) }
    host.pause(300) // past the shortest utterance that is kept
    call("flush")
    waitFor(500) { events("onVoiceSegment").isNotEmpty() }
    assertEquals(listOf(true, false), speechStates().take(2))
    // flush ends the utterance while the tone still goes on until 6 s, so the segment stays short.
    assertTrue(events("onVoiceSegment").single().getDouble("durationMs") < 1500) // the tone goes on
    call("stop")
  }

  @Test
  fun speakResolvesPerUtteranceAndGatesCapture() {
    // The shadow engine has not been initialised in this test, so speak resolves false.
    assertEquals(false, call("speak", "Hello", "en-US").value) // the engine is not ready yet
    ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    assertEquals(true, call("isLanguageAvailable", "en-US").value)
    assertEquals(false, call("isLanguageAvailable", "fr-FR").value)
    assertEquals(true, call("speak", "Hello", "en-US").value)
    // Text that is only blanks resolves false.
    assertEquals(false, call("speak", "   ", "en-US").value)

    val pending = Result()
    // Not awaited, so stopSpeech can end it; the pending promise then resolves false.
    recorder.speak("Stop me", null, pending)
    assertEquals(true, call("stopSpeech").value)
    assertEquals(false, pending.value)

    // A loud part captured while an utterance is spoken gives no segment.
    microphone(0.6..1.6)
    call("start", null)
    val speaking = Result()
    recorder.speak("Your total is ten rupees", "en-US", speaking)
    // Thread.sleep runs no looper tasks, so the end of speech is not yet delivered.
    Thread.sleep(2500) // the main looper waits, so the engine is still speaking
    assertFalse(speaking.settled)
    // A pause runs the looper and the promise resolves true.
    host.pause(50)
    assertEquals(true, speaking.value)
    host.pause(500)
    call("stop")
    // The tone from 0.6 to 1.6 s came while speaking, so no utterance was reported and no segment
    // was written.
    assertTrue(speechStates().isEmpty())
    assertTrue(events("onVoiceSegment").isEmpty())
  }

  @Test
  fun speechRightAfterAnUtteranceKeepsItsEchoOut() {
    // No language availability is added here; speak gets null for the language.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    // The app's own voice comes back loud until 2.5 s; the user speaks from 3.1 s.
    ShadowAudioRecord.setSource(PacedMicrophone(16000) { i ->
      val t = i / 16000.0
      when (t) {
        in 0.5..2.5 -> (20000 * sin(2 * PI * 300 * t)).toInt()
        in 3.1..4.0 -> (8000 * sin(2 * PI * 440 * t)).toInt()
        else -> Random.nextInt(-60, 60)
      }
    })
    val speaking = Result()
    recorder.speak("Say your order", null, speaking)
    // With 800 ms of pre-roll, the kept audio reaches back towards the end of the loud
    // 20000-amplitude echo.
    call("start", JSONObject("{\"preRollMs\":800}"))
    Thread.sleep(2450) // the engine speaks until the main looper runs; its echo gate then holds 400 ms
    waitFor(4000) { events("onVoiceSegment").isNotEmpty() }
    assertEquals(true, speaking.value)
    val wav = File(events("onVoiceSegment").single().getString("filePath")!!).readBytes()
    val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // Every sample within ±10000 shows the echo was kept out, while the user's 8000-amplitude tone
    // fits within that range.
    assertTrue((0 until samples.limit()).all { samples.get(it) in -10000..10000 })
    call("stop")
  }
}
