// Stand-in (not the real library) for React Native's com.facebook.react.ReactApplication (Kotlin, so that
// MainApplication can override its members as properties). Only the members this project calls.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}
