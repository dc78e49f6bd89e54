/*
 * Supplies React Native with a new printer module and a new audio recorder module, both built on
 * the same ReactApplicationContext, and no view managers.
 */
package com.mibelia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.mibelia.printer.DirectPrinterModule
import com.mibelia.voice.AudioRecorderModule

/**
 * Registers "DirectPrinter" and "AudioRecorder" with React Native; an app adds it to the packages
 * of its MainApplication.
 */
class MibeliaPackage : ReactPackage {
  /**
   * New instances on every call, so each React context gets modules of its own.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DirectPrinterModule(reactContext), AudioRecorderModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
