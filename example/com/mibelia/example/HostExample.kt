/*
 * Runs the library's native modules outside an app, with Robolectric standing in for the device
 * and this code standing in for the JavaScript side. Host builds every module through
 * MibeliaPackage, records and prints each event they emit, and calls their @ReactMethods by
 * reflection with arguments converted from JSON. Each promise method is awaited by polling a
 * Result while pause advances Android's main looper in step with real time, so work the modules
 * post to the main thread still runs. PacedMicrophone feeds Robolectric's AudioRecord at the real
 * sample rate. The tests reuse Host, Result and PacedMicrophone.
 */
package com.mibelia.example

import android.Manifest
import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.mibelia.MibeliaPackage
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.random.Random

/**
 * Plays React Native's part: creates the modules through MibeliaPackage and calls them as
 * JavaScript would, printing each promise's result and each event. Run it with
 * `mvn -q test -Dtest=HostExample -Dcalls='[["DirectPrinter","printTcp","127.0.0.1",9100,"SGVsbG8K",3000]]'`:
 * each call is ["Module", "method", args...]; a bare number pauses that many milliseconds.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    // The device: a quiet room at the microphone's real pace, and a speech engine that is ready.
    ShadowAudioRecord.setSource(PacedMicrophone(16000) { Random.nextInt(-60, 60) })
    // Host is built before the speech engine is looked up, so the engine that the modules create
    // already exists; if none was created, the ?.let does nothing.
    val host = Host(::println)
    // Reports a successful init to the engine's listener, as a ready engine would.
    ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
    // Without a calls property the list is empty, so nothing is called, but runCalls still
    // invalidates every module.
    host.runCalls(JSONArray(System.getProperty("calls") ?: "[]"))
  }
}

/** The JavaScript side of one React instance: its modules, its event listener and its calls. */
class Host(private val print: (String) -> Unit) {
  /**
   * The test application, shared with the tests through Host.application for permissions, system
   * services and the cache directory.
   */
  val application: Application = RuntimeEnvironment.getApplication()
  val reactContext = ReactApplicationContext(application)
  val modules: Map<String, NativeModule>
  /**
   * Every event in arrival order as (name, data). CopyOnWriteArrayList lets the test thread filter
   * the list while events are added, without a ConcurrentModificationException.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    // The user grants the manifest's runtime permissions.
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    // Each emitted event is both recorded for the tests and printed, with maps and arrays shown as
    // JSON.
    reactContext.initializeWithInstance { name, data ->
      events.add(name to data)
      print("event $name ${toJson(data)}")
    }
    // Keyed by each module's own getName(), so calls address modules as JavaScript does, e.g.
    // "DirectPrinter"; with a duplicate name the later module would win.
    modules = MibeliaPackage().createNativeModules(reactContext).associateBy { it.getName() }
  }

  /** Runs each call in order, waiting for its promise; at the end the instance goes. */
  fun runCalls(calls: JSONArray) {
    // Calls run one after another, each awaited before the next starts, so a later call sees the
    // state an earlier one left.
    for (i in 0 until calls.length()) {
      val call = calls.get(i)
      // A bare number is a pause in milliseconds, during which the main looper keeps running.
      if (call is Number) {
        pause(call.toLong())
      } else {
        // Anything that is neither a number nor an array throws a ClassCastException here.
        val c = call as JSONArray
        call(c.getString(0), c.getString(1), *Array(c.length() - 2) { c.get(it + 2) })
      }
    }
    // Invalidates the modules as a closing React instance would.
    modules.values.forEach { it.invalidate() }
  }

  /** Calls a @ReactMethod by name with JSON arguments and waits for its promise, if it takes one. */
  fun call(module: String, method: String, vararg args: Any?): Result {
    // An unknown module name throws NoSuchElementException.
    val target = modules.getValue(module)
    // single throws when no @ReactMethod or more than one has this name, so overloads can't be
    // called.
    val m = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val result = Result()
    // Arguments line up with parameter positions: the Promise parameter takes the Result and skips
    // its args slot, so with the Promise last there is one argument fewer than parameters.
    val params = m.parameterTypes.mapIndexed { i, type ->
      if (type == Promise::class.java) result else convert(args[i], type)
    }
    m.invoke(target, *params.toTypedArray())
    // A method whose last parameter isn't a Promise returns at once with an unsettled Result,
    // whose code is null.
    if (m.parameterTypes.lastOrNull() != Promise::class.java) return result
    val deadline = Instant.now().plusSeconds(60)
    // Polls every 5 ms for up to 60 s of real time; pause keeps the main looper running, so
    // callbacks posted there can settle the promise.
    while (!result.settled && Instant.now().isBefore(deadline)) pause(5)
    // A promise still open after 60 s fails the call with an IllegalStateException.
    check(result.settled) { "$module.$method did not settle" }
    // A rejection is recognised by its non-null code, since resolve never sets one.
    print(if (result.code == null) "resolve ${toJson(result.value)}" else "reject ${result.code}: ${result.message}")
    return result
  }

  /**
   * Waits while Android's main looper keeps running and its clock keeps the real pace, as on a
   * device (Robolectric's clock otherwise stands still). Real time comes from Instant, which
   * Robolectric leaves alone.
   */
  fun pause(ms: Long) {
    val end = Instant.now().plusMillis(ms)
    var last = Instant.now()
    do {
      // Sleeps at most 5 ms and never a negative time, so the looper advances in small steps;
      // pause(12) sleeps about 5, 5 and 2 ms.
      Thread.sleep(minOf(5, maxOf(0, Duration.between(Instant.now(), end).toMillis())))
      val now = Instant.now()
      // Advances the looper's clock by exactly the real time since the last step, so tasks posted
      // with a delay run when they would be due on a device.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now))
      last = now
    } while (now.isBefore(end))
  }

  /**
   * JSON numbers may arrive as Integer, Long or Double, so int and double parameters are
   * converted; strings and booleans pass unchanged.
   */
  private fun convert(arg: Any?, type: Class<*>): Any? = when {
    arg == null || arg == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType -> (arg as Number).toInt()
    type == Double::class.javaPrimitiveType -> (arg as Number).toDouble()
    type == ReadableMap::class.java -> toMap(arg as JSONObject)
    else -> arg
  }

  /**
   * Builds a flat map: booleans stay booleans, every number becomes a double (800 becomes 800.0),
   * and any other value, a nested object included, is stored as its toString().
   */
  private fun toMap(json: JSONObject): WritableMap {
    val map = Arguments.createMap()
    for (key in json.keys()) {
      when (val v = json.get(key)) {
        is Boolean -> map.putBoolean(key, v)
        is Number -> map.putDouble(key, v.toDouble())
        else -> map.putString(key, v.toString())
      }
    }
    return map
  }

  /**
   * Turns bridge maps and arrays into org.json values only for printing; other values print as
   * they are.
   */
  private fun toJson(value: Any?): Any? = when (value) {
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>)
    is ReadableArray -> JSONArray(value.toArrayList())
    else -> value
  }
}

/** One promise as JavaScript sees it: resolved with a value, or rejected with a code. */
class Result : Promise {
  /**
   * Volatile because a module may settle the promise on another thread while call polls; settled
   * is written after value, code and message, so a reader that sees it true also sees them.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }
  /**
   * The throwable is not kept; only the code and message reach the caller.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code; this.message = message; settled = true
  }
}

/**
 * A microphone at its real pace, for a recorder at this rate: each read waits until its samples
 * would have been recorded. The sample function gives each sample from its index.
 */
class PacedMicrophone(private val rate: Int, private val sample: (Long) -> Int) : ShadowAudioRecord.AudioRecordSource {
  /**
   * Set on the first read; every later read is paced against it.
   */
  private lateinit var start: Instant
  /**
   * Samples handed out so far; it is also the index the sample function gets, so sample i falls at
   * i / rate seconds.
   */
  private var position = 0L

  override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
    // A first read of zero samples leaves position at 0, so start is taken again on the next read.
    if (position == 0L) start = Instant.now()
    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = sample(position + i).toShort()
    position += sizeInShorts
    // The moment the last sample returned would have been recorded: after 1600 samples at 16000 Hz
    // it is start + 100 ms. The product position × 10^9 fits a Long for about 9.2 × 10^9 samples,
    // nearly a week at 16 kHz.
    val wait = Duration.between(Instant.now(), start.plusNanos(position * 1_000_000_000L / rate)).toMillis()
    // A caller already behind real time gets its samples without waiting; isBlocking is ignored,
    // so every read is paced.
    if (wait > 0) Thread.sleep(wait)
    return sizeInShorts
  }
}
