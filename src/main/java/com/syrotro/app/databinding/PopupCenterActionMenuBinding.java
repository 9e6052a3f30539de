/*
 * Wraps the popup action-menu layout, whose root is a LinearLayout holding two LinearLayout rows,
 * actionGroup and actionPost. inflate builds the tree and delegates to bind. bind finds both rows
 * among the root's descendants and throws if either is missing. Callers work with the rows through
 * the public fields and show the popup through getRoot.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class PopupCenterActionMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A container row rather than a single widget, so it is typed as LinearLayout.
   */
  @NonNull
  public final LinearLayout actionGroup;

  @NonNull
  public final LinearLayout actionPost;

  private PopupCenterActionMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionGroup, @NonNull LinearLayout actionPost) {
    this.rootView = rootView;
    this.actionGroup = actionGroup;
    this.actionPost = actionPost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCenterActionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCenterActionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the root keeps its own identity; passing parent still lets its
    // layout params be generated.
    View root = inflater.inflate(R.layout.popup_center_action_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCenterActionMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // actionGroup is checked first, so it is the one reported if both rows are missing.
    missingId: {
      id = R.id.actionGroup;
      LinearLayout actionGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionGroup == null) {
        break missingId;
      }

      id = R.id.actionPost;
      LinearLayout actionPost = ViewBindings.findChildViewById(rootView, id);
      if (actionPost == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new PopupCenterActionMenuBinding((LinearLayout) rootView, actionGroup, actionPost);
    }
    // Reached only by a break, so id holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
