/*
 * Runnable that, for mode 0, casts target to View and passes it to AutocropDrawActivity.hideView.
 * For any other mode it passes target to
 * SidePlusMediaNotificationListener.resetDownloadRefreshState, so target must match the type the
 * mode expects.
 */
package com.brivotix.app;

import android.view.View;

public final class DispatchRunnable implements Runnable {
  public final int mode;
  public final Object target;

  public DispatchRunnable(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        AutocropDrawActivity.hideView((View) target);
        return;
      default:
        SidePlusMediaNotificationListener.resetDownloadRefreshState((SidePlusMediaNotificationListener) target);
        return;
    }
  }
}
