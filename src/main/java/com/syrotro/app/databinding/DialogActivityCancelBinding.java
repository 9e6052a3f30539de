/*
 * Binds the activity-cancel dialog layout: a confirm button, a free-text field, and a radio group
 * with three reason buttons. inflate produces the tree from R.layout.dialog_activity_cancel. bind
 * resolves all six ids in order before constructing, throwing a NullPointerException named after
 * the first missing one.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogActivityCancelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirmCancelActivity;

  @NonNull
  public final EditText etCancelReasonOther;

  /**
   * The group and its buttons are separate fields. Lookups search under the root, so each button
   * is found by its own id whether or not it sits inside this group.
   */
  @NonNull
  public final RadioGroup radioCancelReason;

  @NonNull
  public final RadioButton radioReasonNotEnough;

  @NonNull
  public final RadioButton radioReasonOther;

  @NonNull
  public final RadioButton radioReasonPlanChange;

  /**
   * Private; it only stores views that bind has already checked for null.
   */
  private DialogActivityCancelBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnConfirmCancelActivity, @NonNull EditText etCancelReasonOther,
      @NonNull RadioGroup radioCancelReason, @NonNull RadioButton radioReasonNotEnough,
      @NonNull RadioButton radioReasonOther, @NonNull RadioButton radioReasonPlanChange) {
    this.rootView = rootView;
    this.btnConfirmCancelActivity = btnConfirmCancelActivity;
    this.etCancelReasonOther = etCancelReasonOther;
    this.radioCancelReason = radioCancelReason;
    this.radioReasonNotEnough = radioReasonNotEnough;
    this.radioReasonOther = radioReasonOther;
    this.radioReasonPlanChange = radioReasonPlanChange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivityCancelBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the dialog root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivityCancelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. The root is added to parent by hand only when requested, and
    // that requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_activity_cancel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivityCancelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConfirmCancelActivity;
      Button btnConfirmCancelActivity = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCancelActivity == null) {
        break missingId;
      }

      id = R.id.etCancelReasonOther;
      // The declared EditText type must match the view with this id, or the assignment throws
      // ClassCastException instead of breaking out.
      EditText etCancelReasonOther = ViewBindings.findChildViewById(rootView, id);
      if (etCancelReasonOther == null) {
        break missingId;
      }

      id = R.id.radioCancelReason;
      RadioGroup radioCancelReason = ViewBindings.findChildViewById(rootView, id);
      if (radioCancelReason == null) {
        break missingId;
      }

      id = R.id.radioReasonNotEnough;
      RadioButton radioReasonNotEnough = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonNotEnough == null) {
        break missingId;
      }

      id = R.id.radioReasonOther;
      RadioButton radioReasonOther = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonOther == null) {
        break missingId;
      }

      id = R.id.radioReasonPlanChange;
      RadioButton radioReasonPlanChange = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonPlanChange == null) {
        break missingId;
      }

      // All six views resolved. The cast requires the root to be a LinearLayout.
      return new DialogActivityCancelBinding((LinearLayout) rootView, btnConfirmCancelActivity,
          etCancelReasonOther, radioCancelReason, radioReasonNotEnough, radioReasonOther,
          radioReasonPlanChange);
    }
    // Example: if radioReasonOther and radioReasonPlanChange are both absent, the first four
    // lookups pass, and the break leaves id at R.id.radioReasonOther, so only that name appears in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
