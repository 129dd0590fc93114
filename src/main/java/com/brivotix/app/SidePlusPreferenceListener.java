/*
 * Forwards every SharedPreferences change, with the changed key, to
 * SidePlusPocketModule.onPrefsChanged$lambda$0 along with the module. SharedPreferences keeps
 * registered listeners only weakly, so this object must stay strongly referenced while registered.
 */
package com.brivotix.app;

import android.content.SharedPreferences;

public final class SidePlusPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SidePlusPocketModule module;

    public SidePlusPreferenceListener(SidePlusPocketModule sidePlusPocketModule) {
        this.module = sidePlusPocketModule;
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        SidePlusPocketModule.onPrefsChanged$lambda$0(this.module, sharedPreferences, str);
    }
}
