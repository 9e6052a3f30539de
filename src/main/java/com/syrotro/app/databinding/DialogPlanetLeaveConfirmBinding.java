/*
 * Binds the planet leave confirmation layout to leave and stay action views plus title and message
 * text. inflate creates the tree from R.layout.dialog_planet_leave_confirm and hands its root to
 * bind. bind looks up the four ids in a fixed order and builds the binding only when every one is
 * found. Otherwise it throws an exception naming the first missing id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogPlanetLeaveConfirmBinding implements ViewBinding {
  /**
   * Returned by getRoot. It must be a LinearLayout, because bind casts the given root to that
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnLeave and btnStay are both TextView fields, so the leave and stay choices are handled
   * through click listeners on plain text views.
   */
  @NonNull
  public final TextView btnLeave;

  @NonNull
  public final TextView btnStay;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogPlanetLeaveConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnLeave, @NonNull TextView btnStay, @NonNull TextView tvMessage,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLeave = btnLeave;
    this.btnStay = btnStay;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlanetLeaveConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlanetLeaveConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only for layout params here. Passing true with a null parent makes the
    // next addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_planet_leave_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlanetLeaveConfirmBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // The lookup order is leave, stay, message, title. With btnStay and tvMessage both absent,
      // the error names btnStay.
      id = R.id.btnLeave;
      TextView btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.btnStay;
      TextView btnStay = ViewBindings.findChildViewById(rootView, id);
      if (btnStay == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups returned a view. A non-LinearLayout root fails this
      // cast with a ClassCastException.
      return new DialogPlanetLeaveConfirmBinding((LinearLayout) rootView, btnLeave, btnStay,
          tvMessage, tvTitle);
    }
    // The resource name has the package:type/name form, so a missing stay view yields a message
    // ending in id/btnStay.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
