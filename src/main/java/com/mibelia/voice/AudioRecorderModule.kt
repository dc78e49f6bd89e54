/*
 * A React Native module that owns the microphone and on-device text-to-speech and reports to
 * JavaScript only through device events and promise results. `start` opens an `AudioRecord`,
 * attaches the available effects and launches `captureLoop` on its own thread. That loop reads 20
 * ms frames, meters their level, can batch 24 kHz PCM for streaming, and runs an energy-based
 * utterance detector whose segments `writeSegment` saves as 16 kHz WAV files. Bridge calls talk to
 * the loop only through volatile flags, and the TTS listener sets `isSpeakingTts` and `ttsUntil`,
 * which every frame reads to mute itself. `stopCapture` clears `running` and waits for the loop
 * before releasing the recorder.
 */
package com.mibelia.voice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Continuous microphone capture + utterance segmentation with on-device echo suppression.
 *
 *   • streams 24 kHz mono PCM16 chunks as onAudioPcm events (base64) when "stream" is on
 *   • gates the stream (silence) while the app is playing its own TTS, and for ~400 ms
 *     afterwards (room echo)
 *   • when "segments" is on, detects utterances (VAD) and writes each one as a 16 kHz
 *     mono WAV into the app cache, emitting onVoiceSegment { filePath, durationMs, speechMs }
 *   • on-device TTS (speak / stopSpeech) with a per-utterance promise
 *
 * Everything runs on one dedicated real-time audio thread that owns the AudioRecord;
 * control methods simply flip flags the loop checks (pause/resume/flush, segment mode).
 * AOSP echo suppression is attached when the device supports it, plus the soft gate.
 */
class AudioRecorderModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TextToSpeech.OnInitListener {

  private var tts: TextToSpeech? = null
  /**
   * The TTS listener thread and bridge calls write this, and the capture thread reads it;
   * `onStart` and `speak` push it 60 s ahead, and `finishUtterance` pulls it back to 400 ms after
   * the end.
   */
  @Volatile private var ttsUntil = 0L // system time (ms) until capture is gated
  @Volatile private var isSpeakingTts = false
  /**
   * Pending `speak` promises keyed by utterance id; bridge calls and TTS callbacks both touch it,
   * so every access is synchronized on the map itself.
   */
  private val ttsPromises = HashMap<String, Promise>()
  private var isTtsReady = false

  init {
    // The engine initialises asynchronously, so `isTtsReady` stays false until `onInit` succeeds,
    // and `speak` resolves false before then.
    tts = TextToSpeech(reactContext, this)
  }

  override fun getName(): String = "AudioRecorder"

  override fun onInit(status: Int) {
    if (status != TextToSpeech.SUCCESS) return
    tts?.language = Locale("en", "IN")
    isTtsReady = true
    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(id: String?) {
        isSpeakingTts = true
        // A long provisional gate that holds for the whole utterance; the end callbacks replace it
        // with the short echo tail.
        ttsUntil = System.currentTimeMillis() + 60_000L
      }
      override fun onDone(id: String?) = finishUtterance(id, true)
      @Deprecated("Deprecated in Java")
      override fun onError(id: String?) = finishUtterance(id, false)
      override fun onStop(id: String?, interrupted: Boolean) = finishUtterance(id, false)
    })
  }

  /**
   * Removing the promise under the lock means it resolves at most once, and a promise already
   * cleared by `speak` or `stopSpeech` yields null, so nothing resolves twice.
   */
  private fun finishUtterance(id: String?, ok: Boolean) {
    ttsUntil = System.currentTimeMillis() + 400L
    isSpeakingTts = false
    val p = synchronized(ttsPromises) { id?.let { ttsPromises.remove(it) } }
    try { p?.resolve(ok) } catch (e: Exception) {}
  }

  private fun emit(event: String, params: WritableMap) {
    // Events are dropped rather than queued while no React instance is active.
    if (reactContext.hasActiveReactInstance()) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, params)
    }
  }

  /**
   * No-op methods that satisfy the JavaScript `NativeEventEmitter` contract; events are emitted
   * regardless of listeners.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  private fun hasMicPermission(): Boolean =
    ContextCompat.checkSelfPermission(
      reactContext, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

  @ReactMethod
  fun checkPermission(promise: Promise) {
    promise.resolve(hasMicPermission())
  }

  // ── live options (segmentation tuning), readable from the audio thread ────
  @Volatile private var streamPcm = false
  /**
   * These defaults apply until `applyOptions` receives the matching key, and they persist across
   * restarts.
   */
  @Volatile private var segmentsOn = true
  @Volatile private var endSilenceMs = 650
  @Volatile private var maxSegmentMs = 15000
  @Volatile private var minSpeechMs = 250
  @Volatile private var preRollMs = 400
  /**
   * The speech threshold is divided by this, so values above 1 make detection more sensitive.
   */
  @Volatile private var sensitivity = 1.0

  /**
   * Only keys that are present change anything, and each value is clamped, e.g. `endSilenceMs` 100
   * becomes 300 and `sensitivity` 3.0 becomes 2.5.
   */
  private fun applyOptions(o: ReadableMap?) {
    if (o == null) return
    if (o.hasKey("stream")) streamPcm = o.getBoolean("stream")
    if (o.hasKey("segments")) segmentsOn = o.getBoolean("segments")
    if (o.hasKey("endSilenceMs")) endSilenceMs = o.getInt("endSilenceMs").coerceIn(300, 2000)
    if (o.hasKey("maxSegmentMs")) maxSegmentMs = o.getInt("maxSegmentMs").coerceIn(3000, 30000)
    if (o.hasKey("minSpeechMs")) minSpeechMs = o.getInt("minSpeechMs").coerceIn(100, 1500)
    if (o.hasKey("preRollMs")) preRollMs = o.getInt("preRollMs").coerceIn(0, 800)
    if (o.hasKey("sensitivity")) sensitivity = o.getDouble("sensitivity").coerceIn(0.4, 2.5)
  }

  // ── start / stop ──────────────────────────────────────────────────────────
  private var record: AudioRecord? = null
  private var ns: NoiseSuppressor? = null
  private var agc: AutomaticGainControl? = null
  private var aec: AcousticEchoCanceler? = null
  private var thread: Thread? = null
  /**
   * `running`, `paused` and `flushRequested` are written on the bridge thread and polled once per
   * frame by the capture thread.
   */
  @Volatile private var running = false
  @Volatile private var paused = false
  @Volatile private var flushRequested = false

  @ReactMethod
  fun start(options: ReadableMap?, promise: Promise) {
    if (!hasMicPermission()) {
      promise.reject("PERMISSION_DENIED", "Microphone permission is not granted.")
      return
    }
    // Stopping any earlier session first means a repeated `start` replaces the old thread and
    // recorder instead of opening a second one.
    stopCapture()
    applyOptions(options)

    val rec = openRecord()
    if (rec == null) {
      promise.reject("RECORDING_START_ERROR", "Could not open the microphone.")
      return
    }
    record = rec
    attachEffects(rec.audioSessionId)
    // If `startRecording` fails, the recorder and any effects already attached are released before
    // rejecting.
    try { rec.startRecording() } catch (e: Exception) {
      releaseRecord()
      promise.reject("RECORDING_START_ERROR", e.message, e)
      return
    }
    paused = false
    flushRequested = false
    running = true
    // This is the rate `openRecord` managed to open, which may be 48000 or 44100 rather than
    // 16000, so it is returned to JavaScript.
    val rate = rec.sampleRate
    // The loop gets this recorder and rate as arguments and never reads the `record` field.
    val t = Thread({ captureLoop(rec, rate) }, "VoiceBillingMic")
    t.priority = Thread.MAX_PRIORITY
    t.start()
    thread = t

    val map = Arguments.createMap()
    map.putInt("sampleRate", rate)
    promise.resolve(map)
  }

  /** Reconfigure streaming/segmentation without restarting the microphone. */
  @ReactMethod
  fun setOptions(options: ReadableMap?, promise: Promise) {
    applyOptions(options)
    promise.resolve(true)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopCapture()
    promise.resolve(true)
  }

  /**
   * Pause keeps reading frames but gates them; flush ends the current segment on the next ungated
   * frame.
   */
  @ReactMethod fun pause(promise: Promise) { paused = true; promise.resolve(true) }
  @ReactMethod fun resume(promise: Promise) { paused = false; promise.resolve(true) }
  @ReactMethod fun flush(promise: Promise) { flushRequested = true; promise.resolve(true) }

  private fun openRecord(): AudioRecord? {
    // Combinations are tried rate first, then source, and the first recorder that reaches
    // `STATE_INITIALIZED` is returned; 16000 comes first because it needs no resampling for
    // segments.
    val rates = intArrayOf(16000, 48000, 44100)
    val sources = intArrayOf(
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      MediaRecorder.AudioSource.MIC
    )
    for (rate in rates) {
      for (src in sources) {
        try {
          val min = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
          )
          if (min <= 0) continue
          // The size is in bytes, e.g. at 16000 Hz (16000/5)*2 = 6400 bytes = 200 ms of mono
          // 16-bit audio.
          val buf = maxOf(min, (rate / 5) * 2) // ~200 ms ring = low latency
          val r = AudioRecord(
            src, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf
          )
          if (r.state == AudioRecord.STATE_INITIALIZED) return r
          // A recorder that failed to initialise is released before the next combination is tried.
          r.release()
        } catch (e: Exception) { /* try next combination */ }
      }
    }
    return null
  }

  private fun attachEffects(session: Int) {
    // Each effect is attached on its own, so a missing or failing one leaves only its field null.
    try { if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(session)?.apply { enabled = true } } catch (e: Exception) {}
    try { if (AutomaticGainControl.isAvailable()) agc = AutomaticGainControl.create(session)?.apply { enabled = true } } catch (e: Exception) {}
    try { if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(session)?.apply { enabled = true } } catch (e: Exception) {}
  }

  private fun releaseRecord() {
    try { record?.stop() } catch (e: Exception) {}
    try { record?.release() } catch (e: Exception) {}
    record = null
    try { ns?.release() } catch (e: Exception) {}
    try { agc?.release() } catch (e: Exception) {}
    try { aec?.release() } catch (e: Exception) {}
    ns = null; agc = null; aec = null
  }

  private fun stopCapture() {
    running = false
    val t = thread
    thread = null
    // Waits at most 600 ms for the loop to exit, then releases the recorder either way.
    if (t != null) { try { t.join(600) } catch (e: Exception) {} }
    releaseRecord()
  }

  // ── the single real-time capture/segmentation loop ────────────────────────
  private fun captureLoop(rec: AudioRecord, rate: Int) {
    // E.g. 320 samples at 16 kHz, 960 at 48 kHz and 882 at 44.1 kHz.
    val frameSamples = rate / 50          // 20 ms frames
    val frameMs = 20
    val buf = ShortArray(frameSamples)
    val down16 = Resampler(rate, 16000)   // segments + VAD run at 16 kHz
    val up24 = Resampler(rate, 24000)     // stream PCM goes out at 24 kHz

    // streaming byte batcher (~100 ms per event)
    val streamMin = (24000 * 2 * 0.1).toInt()
    // 4800 bytes is 100 ms of 24 kHz 16-bit mono, and the buffer starts at twice that.
    val streamBytes = ByteArrayOutputStream(streamMin * 2)
    var streamChunks = 0

    // VAD state
    var inSpeech = false
    var speechMs = 0
    var silenceMs = 0
    var segmentSpeechMs = 0
    val preRoll = ArrayDeque<ShortArray>()
    val onset = ArrayList<ShortArray>()   // loud frames not yet confirmed as speech
    val segBufs = ArrayList<ShortArray>() // 16 kHz frames of the active segment

    // Emits the `speaking` false event if a segment was open, writes it only when it is long
    // enough, then resets all per-segment counters.
    fun closeSegment(emit: Boolean) {
      if (inSpeech) emitSpeech(false)
      if (emit && segmentSpeechMs >= minSpeechMs && segBufs.isNotEmpty()) {
        // keep at most 250 ms of trailing silence
        val trim = maxOf(0, (silenceMs - 250) / frameMs)
        writeSegment(segBufs.subList(0, maxOf(1, segBufs.size - trim)), segmentSpeechMs)
      }
      inSpeech = false; speechMs = 0; silenceMs = 0; segBufs.clear(); segmentSpeechMs = 0
    }

    var noiseFloor = 0.004
    var warmup = 0
    var ampCount = 0
    var ampPeak = 0.0
    val maxAmpCount = 5 // emit level at most ~every 100 ms

    while (running) {
      // A negative read (error) sleeps 10 ms to avoid spinning, while a zero read retries at once.
      val n = try { rec.read(buf, 0, frameSamples) } catch (e: Exception) { -1 }
      if (n <= 0) {
        if (n < 0 && running) { try { Thread.sleep(10) } catch (e: Exception) {} }
        continue
      }

      val now = System.currentTimeMillis()
      val gated = paused || isSpeakingTts || now < ttsUntil // soft echo gate

      // frame energy (pre-gate) → level meter + VAD
      var e = 0.0
      // Samples are normalised to [-1, 1), so the RMS is a fraction of full scale.
      for (i in 0 until n) { val s = buf[i] / 32768.0; e += s * s }
      val rms = sqrt(e / n)
      // Gating zeroes only the meter; the detector below uses the raw RMS and checks `gated`
      // separately.
      val effRms = if (gated) 0.0 else rms
      if (effRms > ampPeak) ampPeak = effRms

      // ── level meter ──
      ampCount++
      if (ampCount >= maxAmpCount) {
        // The peak of five frames (100 ms) is scaled and square-rooted, e.g. 0.0417 × 6 = 0.25,
        // and √0.25 = 0.5.
        val level = min(1.0, sqrt(min(1.0, ampPeak * 6.0)))
        val am = Arguments.createMap()
        am.putDouble("amplitude", level)
        am.putDouble("rms", ampPeak)
        emit("onAudioAmplitude", am)
        ampPeak = 0.0; ampCount = 0
      }

      // batch the 24 kHz PCM back to back and flush whole chunks to JS —
      // this cuts bridge events ~5×
      if (streamPcm) {
        // The output length varies per frame, e.g. 320 input samples at 16 kHz give about 480.
        val out = up24.process(buf, n)
        for (s in out) {
          val v = if (gated) 0 else s.toInt() // gate echo out of the stream too
          // Samples are written little-endian: low byte first.
          streamBytes.write(v and 0xFF)
          streamBytes.write((v shr 8) and 0xFF)
        }
        streamChunks++
        if (streamChunks >= 5) {
          val map = Arguments.createMap()
          map.putString("data", Base64.encodeToString(streamBytes.toByteArray(), Base64.NO_WRAP))
          emit("onAudioPcm", map)
          streamBytes.reset()
          streamChunks = 0
        }
      } else if (streamChunks != 0) {
        // A partial batch left over when streaming is turned off is discarded.
        streamBytes.reset(); streamChunks = 0
      }

      // ── voice segments (multi-turn utterance detection) ──
      if (!segmentsOn) {
        // With segments off, an open segment is dropped without writing, and stale flush requests
        // are cleared so they cannot cut a later segment.
        if (inSpeech || segBufs.isNotEmpty()) closeSegment(emit = false)
        flushRequested = false
        continue
      }

      val f16 = down16.process(buf, n)

      // warm-up: learn the noise floor, build pre-roll
      if (warmup < 15) {
        // With warmup 0 the old value gets weight 0, so the first ungated frame replaces the 0.004
        // start; later frames average in, each capped at 0.05.
        if (!gated) noiseFloor = (noiseFloor * warmup + minOf(rms, 0.05)) / (warmup + 1)
        // Gated frames hold echo, so they empty the pre-roll instead of entering it.
        if (gated) preRoll.clear() else pushPreRoll(preRoll, f16)
        warmup++
        continue
      }
      // E.g. noiseFloor 0.005 at sensitivity 1 gives max(0.01, 0.014) = 0.014; at sensitivity 2 it
      // gives 0.007.
      val thr = maxOf(0.01 / sensitivity, noiseFloor * 2.8 / sensitivity)

      if (!inSpeech) {
        // A flush requested while no segment is open is discarded.
        if (flushRequested) flushRequested = false
        if (!gated && rms > thr) {
          speechMs += frameMs
          onset.add(f16)
          // `speechMs` resets on any quiet frame, so this needs five consecutive loud frames.
          if (speechMs >= 100) { // onset confirmed
            inSpeech = true; silenceMs = 0
            segBufs.clear()
            // The segment starts with the buffered pre-roll and then the onset frames, and its
            // speech time starts at 100 ms.
            segBufs.addAll(preRoll)
            segBufs.addAll(onset)
            segmentSpeechMs = speechMs
            preRoll.clear()
            onset.clear()
            emitSpeech(true)
          }
        } else {
          // Onset frames that never confirmed go back into the pre-roll so they are not lost,
          // followed by the current frame.
          for (f in onset) pushPreRoll(preRoll, f)
          onset.clear()
          speechMs = 0
          // A slow moving average (3% per quiet frame) lets the floor follow room noise, but only
          // ungated frames below the threshold update it.
          if (!gated) noiseFloor = noiseFloor * 0.97 + minOf(rms, 0.05) * 0.03
          if (gated) preRoll.clear() else pushPreRoll(preRoll, f16)
        }
      } else {
        if (gated) { // don't capture echo as speech
          // If TTS starts mid-utterance, the audio so far is still written; if the user paused,
          // the segment is dropped.
          closeSegment(emit = !paused)
        } else {
          segBufs.add(f16)
          // Hysteresis: a frame counts as silence only below 0.7 × thr, so frames between that and
          // thr still add speech time.
          if (rms < thr * 0.7) silenceMs += frameMs else { silenceMs = 0; segmentSpeechMs += frameMs }
          // The length includes pre-roll and trailing silence frames, e.g. the 15000 ms default
          // allows 750 frames.
          val segLen = segBufs.size * frameMs
          if (silenceMs >= endSilenceMs || segLen >= maxSegmentMs || flushRequested) {
            flushRequested = false
            closeSegment(emit = true)
          }
        }
      }
    }
    // A segment still open when the loop stops is written, provided it has enough speech.
    if (inSpeech) closeSegment(emit = true) // flush tail on stop
  }

  /**
   * Each 16 kHz frame from `Resampler.process` is a newly allocated array, so queuing the
   * reference keeps its samples intact.
   */
  private fun pushPreRoll(q: ArrayDeque<ShortArray>, frame: ShortArray) {
    q.addLast(frame)
    // Pre-roll keeps preRollMs / 20 frames, e.g. 20 for 400 ms. The cap is never below 1, even
    // when preRollMs is 0.
    val max = maxOf(1, preRollMs / 20)
    while (q.size > max) q.removeFirst()
  }

  private fun emitSpeech(speaking: Boolean) {
    val map = Arguments.createMap()
    map.putBoolean("speaking", speaking)
    emit("onSpeechState", map)
  }

  /**
   * Runs on the capture thread, so file writing blocks frame reading for its duration; the frames
   * may be a view of `segBufs`, which `closeSegment` clears only afterwards.
   */
  private fun writeSegment(frames: List<ShortArray>, speechMs: Int) {
    try {
      var total = 0
      for (f in frames) total += f.size
      val file = File(reactContext.cacheDir, "voice_seg_${System.currentTimeMillis()}.wav")
      FileOutputStream(file).use { out ->
        out.write(wavHeader(total, 16000))
        val data = ByteArray(total * 2)
        var o = 0
        for (frame in frames) for (s in frame) {
          data[o++] = (s.toInt() and 0xFF).toByte()
          data[o++] = ((s.toInt() shr 8) and 0xFF).toByte()
        }
        out.write(data)
      }
      val map = Arguments.createMap()
      map.putString("filePath", file.absolutePath)
      // 16 samples per millisecond at 16 kHz, e.g. 8000 samples give 500 ms.
      map.putDouble("durationMs", total / 16.0)
      map.putDouble("speechMs", speechMs.toDouble())
      emit("onVoiceSegment", map)
    } catch (e: Exception) { /* drop this segment */ }
  }

  /**
   * Builds a standard 44-byte RIFF/WAVE PCM header: format 1, one channel, the given rate, byte
   * rate rate × 2, block align 2 and 16 bits per sample.
   */
  private fun wavHeader(samples: Int, rate: Int): ByteArray {
    val dataLen = samples * 2
    val h = ByteArray(44)
    fun s(off: Int, str: String) { for (i in str.indices) h[off + i] = str[i].code.toByte() }
    fun i32(off: Int, v: Int) { h[off] = (v and 0xFF).toByte(); h[off + 1] = ((v shr 8) and 0xFF).toByte(); h[off + 2] = ((v shr 16) and 0xFF).toByte(); h[off + 3] = ((v shr 24) and 0xFF).toByte() }
    fun i16(off: Int, v: Int) { h[off] = (v and 0xFF).toByte(); h[off + 1] = ((v shr 8) and 0xFF).toByte() }
    s(0, "RIFF"); i32(4, 36 + dataLen); s(8, "WAVE")
    s(12, "fmt "); i32(16, 16); i16(20, 1); i16(22, 1)
    i32(24, rate); i32(28, rate * 2); i16(32, 2); i16(34, 16)
    s(36, "data"); i32(40, dataLen)
    return h
  }

  /** Running linear resampler (keeps phase across buffers). */
  private class Resampler(private val inRate: Int, private val outRate: Int) {
    /**
     * Input samples advanced per output sample, e.g. 3.0 for 48 kHz to 16 kHz and about 0.667 for
     * 16 kHz to 24 kHz.
     */
    private val step = inRate.toDouble() / outRate
    /**
     * The fractional read position carried into the next buffer; a negative value falls between
     * the previous buffer's last sample and `input[0]`.
     */
    private var pos = 0.0
    private var last: Short = 0
    fun process(input: ShortArray, n: Int): ShortArray {
      if (inRate == outRate) return input.copyOf(n)
      // Output length is an upper bound with slack, and the result is trimmed to `o` at the end.
      val outLen = ((n - pos) / step).toInt() + 2
      val out = ShortArray(outLen)
      var o = 0
      var p = pos
      // The loop stops before the last sample because each output needs `input[i + 1]`.
      while (p < n - 1 && o < outLen) {
        val i = floor(p).toInt()
        val frac = p - i
        // Only index −1 can occur, where the previous buffer's final sample is interpolated
        // against `input[0]`.
        val a = if (i < 0) last.toDouble() else input[i].toDouble()
        val b = input[i + 1].toDouble()
        out[o++] = (a + (b - a) * frac).toInt().toShort()
        p += step
      }
      // E.g. 16 kHz to 24 kHz with n = 320 emits 479 samples and ends at p ≈ 319.33, so pos ≈
      // −0.667 and the next call starts between `last` and `input[0]`.
      pos = p - n
      last = input[n - 1]
      return out.copyOf(o)
    }
  }

  // ── on-device text-to-speech ──────────────────────────────────────────────
  @ReactMethod
  fun isLanguageAvailable(lang: String, promise: Promise) {
    val engine = tts
    if (!isTtsReady || engine == null) { promise.resolve(false); return }
    try {
      // `LANG_AVAILABLE` is the lowest non-negative result, so country and variant matches also
      // count as available.
      promise.resolve(engine.isLanguageAvailable(Locale.forLanguageTag(lang)) >= TextToSpeech.LANG_AVAILABLE)
    } catch (e: Exception) { promise.resolve(false) }
  }

  @ReactMethod
  fun speak(text: String, lang: String?, promise: Promise) {
    val engine = tts
    if (!isTtsReady || engine == null || text.isBlank()) { promise.resolve(false); return }
    try {
      // A null or blank tag falls back to en-IN, and so does a locale the engine cannot voice.
      val locale = Locale.forLanguageTag(lang?.takeIf { it.isNotBlank() } ?: "en-IN")
      engine.language = if (engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) locale else Locale("en", "IN")
      // Cancel any superseded utterance
      val stale = synchronized(ttsPromises) { val c = HashMap(ttsPromises); ttsPromises.clear(); c }
      for (p in stale.values) { try { p.resolve(false) } catch (e: Exception) {} }
      // The gate is raised before `speak` so the capture loop mutes even before `onStart` arrives.
      isSpeakingTts = true
      ttsUntil = System.currentTimeMillis() + 60_000L
      val uid = "tts_" + System.nanoTime()
      synchronized(ttsPromises) { ttsPromises[uid] = promise }
      engine.setSpeechRate(1.15f)
      // A rejected request resolves false at once and leaves the 400 ms tail.
      if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), uid) != TextToSpeech.SUCCESS) {
        finishUtterance(uid, false)
      }
    } catch (e: Exception) {
      // On any exception the gate is cleared completely, with no echo tail.
      isSpeakingTts = false; ttsUntil = 0L
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun stopSpeech(promise: Promise) {
    // Unlike `finishUtterance`, this lifts the gate immediately, and stop callbacks arriving later
    // find the map empty.
    try { tts?.stop() } catch (e: Exception) {}
    isSpeakingTts = false; ttsUntil = 0L
    val stale = synchronized(ttsPromises) { val c = HashMap(ttsPromises); ttsPromises.clear(); c }
    for (p in stale.values) { try { p.resolve(false) } catch (e: Exception) {} }
    promise.resolve(true)
  }

  override fun invalidate() {
    super.invalidate()
    // Capture stops and the recorder is released before the TTS engine is shut down and dropped.
    stopCapture()
    tts?.shutdown()
    tts = null
  }
}
