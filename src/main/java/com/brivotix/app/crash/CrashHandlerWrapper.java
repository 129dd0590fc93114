/*
 * Adapts the platform's per-thread uncaught-exception callback into one static call. The stored
 * application and previous handler go to SidePlusCrashReporter.uncaughtHandlerBody together with
 * the failing thread and throwable.
 */
package com.brivotix.app.crash;

import android.app.Application;

/**
 * Forwards uncaught exceptions to the crash reporter together with the wrapped handler.
 */
public final class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler {
    public final Application application;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandlerWrapper(Application application, Thread.UncaughtExceptionHandler defaultHandler) {
        this.application = application;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // All reporting and forwarding logic lives in the reporter body; this object only carries
        // the two captured values to it.
        SidePlusCrashReporter.uncaughtHandlerBody(this.application, this.defaultHandler, thread, throwable);
    }
}
