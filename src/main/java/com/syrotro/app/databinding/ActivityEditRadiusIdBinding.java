/*
 * Binds the edit-radius-id layout, whose text field, counter and included toolbar become fields of
 * one object. The toolbar gets its own LayoutMineEditToolbarBinding, created during bind from the
 * view found under the toolbar id. Binding either succeeds for all views or throws, naming the
 * first id it could not resolve.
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

/**
 * Binding for activity_edit_radius_id. The toolbar include is held as its own nested
 * binding.
 */
public final class ActivityEditRadiusIdBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etRadiusId;

  /**
   * Nested binding for the included toolbar layout.
   */
  @NonNull
  public final LayoutMineEditToolbarBinding toolbar;

  @NonNull
  public final TextView tvCount;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private ActivityEditRadiusIdBinding(@NonNull LinearLayout rootView, @NonNull EditText etRadiusId,
      @NonNull LayoutMineEditToolbarBinding toolbar, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.etRadiusId = etRadiusId;
    this.toolbar = toolbar;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditRadiusIdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditRadiusIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach true would return the parent rather than the layout root, so attaching
    // is kept apart and bind gets the root.
    View root = inflater.inflate(R.layout.activity_edit_radius_id, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditRadiusIdBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // For example, with etRadiusId present but toolbar absent, id equals R.id.toolbar when break
    // runs, and the message names that id.
    missingId: {
      id = R.id.etRadiusId;
      EditText etRadiusId = ViewBindings.findChildViewById(rootView, id);
      if (etRadiusId == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The nested bind may throw on its own for views inside the toolbar; that happens before
      // tvCount is checked.
      LayoutMineEditToolbarBinding bindtoolbar = LayoutMineEditToolbarBinding.bind(toolbar);

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityEditRadiusIdBinding((LinearLayout) rootView, etRadiusId, bindtoolbar,
          tvCount);
    }
    // getResourceName gives the package:type/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
