/*
 * Adapts SidePlusParakeetModule's download progress handler to a four-argument callback. It
 * unboxes the first three arguments as Float, Long and Long, casts the fourth to String, and
 * forwards them with the module.
 */
package com.brivotix.app;

public final class SidePlusParakeetCallback implements x5.b_2 {
    public final SidePlusParakeetModule module;

    public SidePlusParakeetCallback(SidePlusParakeetModule sidePlusParakeetModule) {
        this.module = sidePlusParakeetModule;
    }

    @Override
    public final Object d(Object obj, Object obj2, Object obj3, Object obj4) {
        return SidePlusParakeetModule.downloadProgressCallback$lambda$0(this.module, ((Float) obj).floatValue(), ((Long) obj2).longValue(), ((Long) obj3).longValue(), (String) obj4);
    }
}
