// Stand-in for React Native's bridge (com.facebook.react.bridge), the host that loads these
// modules. React Native's Android package is served only as an AAR whose maps are native, so it
// can't run on the JVM: this holds the members that the modules, the package and the example call.
// Maps and arrays hold plain Java values.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Marks a module method that JavaScript may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** The JavaScript side's answer to one native call. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** A JavaScript module whose calls the native side makes. */
interface JavaScriptModule

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

/**
 * The context argument is dropped, unlike React Native, whose base module keeps it for
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  /** Called when the React instance goes away. */
  override fun invalidate() {}
}

/**
 * Wraps the app's Context. The host hands it the JavaScript side's event listener; from then on
 * the React instance is active and every emit through RCTDeviceEventEmitter reaches that listener.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile private var jsListener: ((String, Any?) -> Unit)? = null

  fun initializeWithInstance(listener: (eventName: String, data: Any?) -> Unit) {
    jsListener = listener
  }

  fun hasActiveReactInstance(): Boolean = jsListener != null

  /**
   * Any requested interface gets the same event emitter, so other module interfaces fail the cast,
   * unlike React Native, which builds a proxy for each.
   */
  fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
    moduleInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        jsListener?.invoke(eventName, data)
      }
    })
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
}

interface ReadableArray {
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getString(name: String) = values[name] as String?
  override fun toHashMap() = HashMap(values)
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun toArrayList() = ArrayList(values.map { if (it is ReadableMap) it.toHashMap() else it })
  override fun pushMap(map: ReadableMap?) { values.add(map) }
}

object Arguments {
  /**
   * Returns plain Java collections where React Native returns native-backed ones.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
