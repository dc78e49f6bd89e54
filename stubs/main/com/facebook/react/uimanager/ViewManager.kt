// Stand-in for React Native's ViewManager, named by ReactPackage; these modules make none.
package com.facebook.react.uimanager

/**
 * No members, unlike React Native's.
 */
abstract class ViewManager<T, C>
