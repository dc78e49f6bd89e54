// Stand-in for React Native's DeviceEventManagerModule: only the event emitter that the modules
// call. See stubs/main/com/facebook/react/bridge/Bridge.kt.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

/**
 * Holds no module code, unlike React Native's native module.
 */
class DeviceEventManagerModule {
  /** JavaScript's RCTDeviceEventEmitter: each emit reaches the listeners of that event name. */
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
