// Stand-in (not the real library) for React Native's com.facebook.react.ReactHost. No JS engine here, so it has no members.
package com.facebook.react;

public interface ReactHost {}
