/*
 * Click listener that sends each click to one of three static handlers, chosen by a mode fixed at
 * construction: 0 goes to AutocropDrawActivity.onConfirmPressed, 1 to
 * SidebarOverlayService.onEditTextsClick, and any other value to
 * SidebarOverlayService.onColorPickerClick. The five captured objects are stored under general
 * types and cast back in onClick. Each mode therefore needs arguments of the types its handler
 * expects, or the cast throws ClassCastException on click.
 */
package com.brivotix.app;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class ClickDispatchListener implements View.OnClickListener {
  public final int mode;
  public final Object target;
  public final View drawView;
  public final Object payload;
  /**
   * Typed KeyEvent.Callback because it must hold either the AutocropDrawActivity or a View, and
   * both constructors assign it without a cast.
   */
  public final KeyEvent.Callback activity;
  public final Object extra;

  public ClickDispatchListener(ImageView target, AutocropDrawActivity.DrawView drawView, ImageView payload, AutocropDrawActivity activity, Bitmap extra) {
    this.mode = 0;
    this.target = target;
    this.drawView = drawView;
    this.payload = payload;
    this.activity = activity;
    this.extra = extra;
  }

  /**
   * Takes the mode as given. In mode 1 the EditTexts reach onEditTextsClick in constructor order:
   * payload, drawView, activity, extra.
   */
  public ClickDispatchListener(SidebarOverlayService target, Object payload,
                               View drawView, View activity, View extra, int mode) {
    this.mode = mode;
    this.target = target;
    this.payload = payload;
    this.drawView = drawView;
    this.activity = activity;
    this.extra = extra;
  }

  @Override
  public void onClick(View v) {
    switch (mode) {
      case 0:
        AutocropDrawActivity.onConfirmPressed((ImageView) target,
                (AutocropDrawActivity.DrawView) drawView, (ImageView) payload,
                (AutocropDrawActivity) activity, (Bitmap) extra, v);
        return;
      case 1:
        SidebarOverlayService.onEditTextsClick((SidebarOverlayService) target,
                (EditText) payload, (EditText) drawView,
                (EditText) activity, (EditText) extra, v);
        return;
      default:
        SidebarOverlayService.onColorPickerClick((SidebarOverlayService) target,
                (String) payload, (SidebarOverlayService$showColorPickerOverlay$gradCanvas$1) drawView,
                (SidebarOverlayService$showColorPickerOverlay$hueSliderContainer$1) activity,
                (LinearLayout) extra, v);
        return;
    }
  }
}
