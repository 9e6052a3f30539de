/*
 * Binds the dialog_region_picker layout. bind finds a RecyclerView and a title TextView beneath
 * the LinearLayout root and throws if either is absent; otherwise it wraps them with the root.
 * inflate is the usual entry point and always ends in bind.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogRegionPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvPicker;

  @NonNull
  public final TextView tvPickerTitle;

  /**
   * Callers get instances only through inflate or bind, so the two fields are never null.
   */
  private DialogRegionPickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvPicker, @NonNull TextView tvPickerTitle) {
    this.rootView = rootView;
    this.rvPicker = rvPicker;
    this.tvPickerTitle = tvPickerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegionPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegionPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the layout root, not the parent, reaches bind; any attaching is
    // done below.
    View root = inflater.inflate(R.layout.dialog_region_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegionPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // rvPicker is checked before tvPickerTitle, so when both are absent the exception names
      // rvPicker.
      id = R.id.rvPicker;
      RecyclerView rvPicker = ViewBindings.findChildViewById(rootView, id);
      if (rvPicker == null) {
        break missingId;
      }

      id = R.id.tvPickerTitle;
      TextView tvPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPickerTitle == null) {
        break missingId;
      }

      return new DialogRegionPickerBinding((LinearLayout) rootView, rvPicker, tvPickerTitle);
    }
    // Resolves the failing id to its resource name, so the message shows a readable name instead
    // of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
