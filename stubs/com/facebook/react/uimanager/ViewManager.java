// Stand-in (not the real library) for React Native's com.facebook.react.uimanager.ViewManager: named only as a
// type here (this project's packages make no view managers).
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
