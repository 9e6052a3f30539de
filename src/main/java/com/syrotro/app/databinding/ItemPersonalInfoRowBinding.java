/*
 * Gives typed access to the label and value text views of the item_personal_info_row layout, whose
 * root is a FrameLayout. Inflating calls bind, which finds tvRowLabel and then tvRowValue beneath
 * the root. It returns a binding only when both exist; otherwise it throws with the first missing
 * ID.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ItemPersonalInfoRowBinding implements ViewBinding {
  /**
   * FrameLayout root of the row, returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvRowLabel;

  @NonNull
  public final TextView tvRowValue;

  private ItemPersonalInfoRowBinding(@NonNull FrameLayout rootView, @NonNull TextView tvRowLabel,
      @NonNull TextView tvRowValue) {
    this.rootView = rootView;
    this.tvRowLabel = tvRowLabel;
    this.tvRowValue = tvRowValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonalInfoRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonalInfoRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params. Attachment is left to the addView call that follows.
    View root = inflater.inflate(R.layout.item_personal_info_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonalInfoRowBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup under way, so when tvRowLabel is present and tvRowValue is not,
    // the message names tvRowValue.
    int id;
    missingId: {
      id = R.id.tvRowLabel;
      TextView tvRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRowLabel == null) {
        break missingId;
      }

      id = R.id.tvRowValue;
      TextView tvRowValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRowValue == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ItemPersonalInfoRowBinding((FrameLayout) rootView, tvRowLabel, tvRowValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
