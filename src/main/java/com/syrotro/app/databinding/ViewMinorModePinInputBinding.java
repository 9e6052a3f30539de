/*
 * Wraps a PIN-entry layout made of a hidden EditText, four dot TextViews, four line Views inside a
 * LinearLayout row, and a FrameLayout root. Both inflate overloads produce the root and pass it to
 * bind. bind checks the ten child views in a fixed order and throws with the first missing id. It
 * exposes the root twice, as rootView and as pinInputRoot. The fields are final and resolved once,
 * so callers can keep the binding for the life of the view tree.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ViewMinorModePinInputBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText etPinHidden;

  @NonNull
  public final TextView pinDot1;

  @NonNull
  public final TextView pinDot2;

  @NonNull
  public final TextView pinDot3;

  @NonNull
  public final TextView pinDot4;

  /**
   * Holds the same object as rootView, so getRoot() and this field can be used interchangeably.
   */
  @NonNull
  public final FrameLayout pinInputRoot;

  @NonNull
  public final View pinLine1;

  @NonNull
  public final View pinLine2;

  @NonNull
  public final View pinLine3;

  @NonNull
  public final View pinLine4;

  @NonNull
  public final LinearLayout pinLinesRow;

  /**
   * Takes the root twice, as rootView and pinInputRoot; bind passes the same FrameLayout for both.
   */
  private ViewMinorModePinInputBinding(@NonNull FrameLayout rootView, @NonNull EditText etPinHidden,
      @NonNull TextView pinDot1, @NonNull TextView pinDot2, @NonNull TextView pinDot3,
      @NonNull TextView pinDot4, @NonNull FrameLayout pinInputRoot, @NonNull View pinLine1,
      @NonNull View pinLine2, @NonNull View pinLine3, @NonNull View pinLine4,
      @NonNull LinearLayout pinLinesRow) {
    this.rootView = rootView;
    this.etPinHidden = etPinHidden;
    this.pinDot1 = pinDot1;
    this.pinDot2 = pinDot2;
    this.pinDot3 = pinDot3;
    this.pinDot4 = pinDot4;
    this.pinInputRoot = pinInputRoot;
    this.pinLine1 = pinLine1;
    this.pinLine2 = pinLine2;
    this.pinLine3 = pinLine3;
    this.pinLine4 = pinLine4;
    this.pinLinesRow = pinLinesRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMinorModePinInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMinorModePinInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added by hand when attachToParent is true; that path requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_minor_mode_pin_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMinorModePinInputBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Ten lookups follow; the first null ends the block and its id goes into the message, for
    // example a missing pinDot3 is reported even if every pinLine is also missing.
    missingId: {
      id = R.id.etPinHidden;
      EditText etPinHidden = ViewBindings.findChildViewById(rootView, id);
      if (etPinHidden == null) {
        break missingId;
      }

      id = R.id.pinDot1;
      TextView pinDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot1 == null) {
        break missingId;
      }

      id = R.id.pinDot2;
      TextView pinDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot2 == null) {
        break missingId;
      }

      id = R.id.pinDot3;
      TextView pinDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot3 == null) {
        break missingId;
      }

      id = R.id.pinDot4;
      TextView pinDot4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot4 == null) {
        break missingId;
      }

      // The root's own id cannot be found by ViewBindings.findChildViewById, which searches only
      // the root's descendants, so the root is reused directly with no null check. The cast comes
      // before the line lookups, so a root that is not a FrameLayout throws ClassCastException
      // even if a pinLine view is missing. A missing dot or etPinHidden is reported first.
      FrameLayout pinInputRoot = (FrameLayout) rootView;

      id = R.id.pinLine1;
      View pinLine1 = ViewBindings.findChildViewById(rootView, id);
      if (pinLine1 == null) {
        break missingId;
      }

      id = R.id.pinLine2;
      View pinLine2 = ViewBindings.findChildViewById(rootView, id);
      if (pinLine2 == null) {
        break missingId;
      }

      id = R.id.pinLine3;
      View pinLine3 = ViewBindings.findChildViewById(rootView, id);
      if (pinLine3 == null) {
        break missingId;
      }

      id = R.id.pinLine4;
      View pinLine4 = ViewBindings.findChildViewById(rootView, id);
      if (pinLine4 == null) {
        break missingId;
      }

      id = R.id.pinLinesRow;
      // pinLinesRow is looked up after the pinLine views, so a missing row is reported only when
      // all four lines were found.
      LinearLayout pinLinesRow = ViewBindings.findChildViewById(rootView, id);
      if (pinLinesRow == null) {
        break missingId;
      }

      // The same root is cast again for the rootView parameter, alongside pinInputRoot.
      return new ViewMinorModePinInputBinding((FrameLayout) rootView, etPinHidden, pinDot1, pinDot2,
          pinDot3, pinDot4, pinInputRoot, pinLine1, pinLine2, pinLine3, pinLine4, pinLinesRow);
    }
    // getResourceName turns the failing id into its package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
