/*
 * Holds typed references to two TextViews named btnCancel and btnSend, an EditText, two
 * LinearLayout containers and one more TextView, in a layout whose root is a LinearLayout. inflate
 * produces the view tree and hands its root to bind. bind fills every field or throws, so no field
 * of a returned binding is null.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityPostDynamicBinding implements ViewBinding {
  /**
   * This root is cast to LinearLayout in bind, and getRoot returns it with that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnCancel and btnSend are declared as TextView, so only TextView methods are reachable through
   * them without a cast.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout containerSelectedImages;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final LinearLayout rowVisibility;

  @NonNull
  public final TextView tvRange;

  /**
   * Private: only bind constructs instances, and only after each argument was checked to be
   * non-null.
   */
  private ActivityPostDynamicBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnSend, @NonNull LinearLayout containerSelectedImages,
      @NonNull EditText etContent, @NonNull LinearLayout rowVisibility, @NonNull TextView tvRange) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSend = btnSend;
    this.containerSelectedImages = containerSelectedImages;
    this.etContent = etContent;
    this.rowVisibility = rowVisibility;
    this.tvRange = tvRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPostDynamicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostDynamicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is forced to false, and parent is still passed so that the root receives layout
    // parameters suited to parent.
    View root = inflater.inflate(R.layout.activity_post_dynamic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPostDynamicBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; its id is then reported.
    int id;
    // Checks run in field order; if both etContent and tvRange are absent, the break happens at
    // etContent and only its id is reported.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.containerSelectedImages;
      LinearLayout containerSelectedImages = ViewBindings.findChildViewById(rootView, id);
      if (containerSelectedImages == null) {
        break missingId;
      }

      id = R.id.etContent;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.rowVisibility;
      LinearLayout rowVisibility = ViewBindings.findChildViewById(rootView, id);
      if (rowVisibility == null) {
        break missingId;
      }

      id = R.id.tvRange;
      TextView tvRange = ViewBindings.findChildViewById(rootView, id);
      if (tvRange == null) {
        break missingId;
      }

      // Reached only when all six lookups returned a view below rootView.
      return new ActivityPostDynamicBinding((LinearLayout) rootView, btnCancel, btnSend,
          containerSelectedImages, etContent, rowVisibility, tvRange);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
