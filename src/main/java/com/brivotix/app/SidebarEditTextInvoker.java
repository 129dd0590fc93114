/*
 * Callback whose invoke passes the seven captured objects to
 * SidebarOverlayService.invokeEditTextAction and returns that call's result unchanged. The
 * constructor takes the layout and label first, then the service and the four edit fields, and
 * invoke forwards them in the same order.
 */
package com.brivotix.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import callbacks.ActionCallback;

/** Callback that hands the captured layout, label and edit fields to the service. */
public final class SidebarEditTextInvoker implements ActionCallback {
  public final SidebarOverlayService service;
  public final EditText firstEdit;
  public final EditText secondEdit;
  public final EditText thirdEdit;
  public final EditText fourthEdit;
  public final LinearLayout layout;
  public final TextView label;

  public SidebarEditTextInvoker(LinearLayout layout, TextView label, SidebarOverlayService service, EditText firstEdit, EditText secondEdit, EditText thirdEdit, EditText fourthEdit) {
    this.layout = layout;
    this.label = label;
    this.service = service;
    this.firstEdit = firstEdit;
    this.secondEdit = secondEdit;
    this.thirdEdit = thirdEdit;
    this.fourthEdit = fourthEdit;
  }

  @Override
  public Object invoke() {
    final EditText c2 = thirdEdit;
    final EditText c3 = fourthEdit;
    return SidebarOverlayService.invokeEditTextAction(layout, label, service, firstEdit, secondEdit, c2, c3);
  }
}
