/*
 * Turns the cancel-reason dialog layout into typed view references. Both inflate overloads build
 * the tree from R.layout.dialog_activity_cancel_reason and pass its root to bind. bind looks up
 * seven views by id beneath that root and passes them, with the root, to the private constructor.
 * Either all fields are set or creation throws, so a layout missing an id fails when the binding
 * is made, not when a field is later read.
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

public final class DialogActivityCancelReasonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirmCancel;

  @NonNull
  public final EditText etReasonOther;

  @NonNull
  public final RadioGroup radioReason;

  @NonNull
  public final RadioButton radioReasonConflict;

  @NonNull
  public final RadioButton radioReasonDontWant;

  @NonNull
  public final RadioButton radioReasonNewPlan;

  @NonNull
  public final RadioButton radioReasonOther;

  private DialogActivityCancelReasonBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnConfirmCancel, @NonNull EditText etReasonOther,
      @NonNull RadioGroup radioReason, @NonNull RadioButton radioReasonConflict,
      @NonNull RadioButton radioReasonDontWant, @NonNull RadioButton radioReasonNewPlan,
      @NonNull RadioButton radioReasonOther) {
    this.rootView = rootView;
    this.btnConfirmCancel = btnConfirmCancel;
    this.etReasonOther = etReasonOther;
    this.radioReason = radioReason;
    this.radioReasonConflict = radioReasonConflict;
    this.radioReasonDontWant = radioReasonDontWant;
    this.radioReasonNewPlan = radioReasonNewPlan;
    this.radioReasonOther = radioReasonOther;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivityCancelReasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivityCancelReasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the parent is used only to resolve the root's layout params,
    // and attaching is left to the next line; when attachToParent is true, parent must be non-null
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_activity_cancel_reason, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivityCancelReasonBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // The lookups run in this fixed order. If both etReasonOther and radioReasonOther are
      // missing, the error names etReasonOther.
      id = R.id.btnConfirmCancel;
      Button btnConfirmCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCancel == null) {
        break missingId;
      }

      id = R.id.etReasonOther;
      EditText etReasonOther = ViewBindings.findChildViewById(rootView, id);
      if (etReasonOther == null) {
        break missingId;
      }

      id = R.id.radioReason;
      RadioGroup radioReason = ViewBindings.findChildViewById(rootView, id);
      if (radioReason == null) {
        break missingId;
      }

      id = R.id.radioReasonConflict;
      RadioButton radioReasonConflict = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonConflict == null) {
        break missingId;
      }

      id = R.id.radioReasonDontWant;
      RadioButton radioReasonDontWant = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonDontWant == null) {
        break missingId;
      }

      id = R.id.radioReasonNewPlan;
      RadioButton radioReasonNewPlan = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonNewPlan == null) {
        break missingId;
      }

      id = R.id.radioReasonOther;
      RadioButton radioReasonOther = ViewBindings.findChildViewById(rootView, id);
      if (radioReasonOther == null) {
        break missingId;
      }

      // Reached only after all seven lookups found a view; a root that is not a LinearLayout
      // throws a ClassCastException here.
      return new DialogActivityCancelReasonBinding((LinearLayout) rootView, btnConfirmCancel,
          etReasonOther, radioReason, radioReasonConflict, radioReasonDontWant, radioReasonNewPlan,
          radioReasonOther);
    }
    // getResourceName turns the numeric id into its package:type/name form, so a missing confirm
    // button gives a message ending in id/btnConfirmCancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
