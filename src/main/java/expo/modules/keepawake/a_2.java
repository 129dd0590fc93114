/*
 * Runs one of three actions on an Activity, chosen by kind. Kinds 0 and 1 each delegate to a
 * static ExpoKeepAwakeManager call. Any other kind recreates the activity. On SDK 26 and 27 it can
 * use a reflected relaunch method with the activity's token and main thread, and it wraps that
 * call by registering lifecycle callbacks on the application and posting runnables to
 * RecreateHelper's main handler before and after. Every branch that cannot take that path,
 * including any thrown failure, ends in a plain activity.recreate().
 */
package expo.modules.keepawake;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import dispatch.DispatchRunnable;
import recreate.RecreateHelper;
import recreate.RecreateLifecycleCallbacks;

public final class a_2 implements Runnable {
    public final int m;
    public final Activity n;

    public a_2(Activity activity, int kind) {
        this.m = kind;
        this.n = activity;
    }

    @Override
    public final void run() {
        switch (this.m) {
            case 0:
                ExpoKeepAwakeManager.a(this.n);
                return;
            case 1:
                ExpoKeepAwakeManager.b(this.n);
                return;
            default:
                Activity activity = this.n;
                // A finishing activity is left alone, with neither recreate nor relaunch.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = RecreateHelper.mainHandler;
                Method method = RecreateHelper.relaunchMethod;
                // SDK 28 and newer always use the plain recreate path.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate();
                    return;
                }
                if ((Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) && method == null) {
                    activity.recreate();
                    return;
                }
                // If neither stop hook was found, there is nothing to intercept, so the code falls
                // back to a plain recreate.
                if (RecreateHelper.stopHook == null && RecreateHelper.legacyStopHook == null) {
                    activity.recreate();
                    return;
                }
                try {
                    // Reflective reads of the activity's token and main thread. If either is null,
                    // the relaunch path cannot go ahead.
                    Object token = RecreateHelper.tokenField.get(activity);
                    if (token == null) {
                        activity.recreate();
                        return;
                    }
                    Object mainThread = RecreateHelper.mainThreadField.get(activity);
                    if (mainThread == null) {
                        activity.recreate();
                        return;
                    }
                    Application application = activity.getApplication();
                    RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
                    // The callbacks are registered before the relaunch is triggered, so they can
                    // see the lifecycle events it causes.
                    application.registerActivityLifecycleCallbacks(callbacks);
                    handler.post(new DispatchRunnable(callbacks, token, 24));
                    try {
                        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                            // Only SDK 26 and 27 reach this reflected call, passing the token with
                            // fixed null, zero and false arguments. Other SDKs below 28 use
                            // recreate while the callbacks are still registered.
                            method.invoke(mainThread, token, null, null, 0, false, null, null, false, false);
                        } else {
                            activity.recreate();
                        }
                    } finally {
                        // This runs in finally, so the second main-thread post with the
                        // application and callbacks happens even if the invoke throws.
                        handler.post(new DispatchRunnable(application, callbacks, 25));
                    }
                    return;
                }
                catch (Throwable throwable) {
                    // any failure of the relaunch path falls back to a plain recreate below
                }
                activity.recreate();
                return;
        }
    }
}
