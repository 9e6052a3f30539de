/*
 * Wraps the edit-toolbar layout, with a FrameLayout root, a back button, a confirm control and a
 * title. Both inflate overloads produce the root and hand it to bind. bind resolves the three
 * children once and throws, naming the first missing id, if any is absent. The result exposes the
 * children as final fields and returns the root from getRoot.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class LayoutMineEditToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as a TextView, not a Button, so callers see text APIs here; click listeners still work
   * because any View accepts them.
   */
  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView tvToolbarTitle;

  private LayoutMineEditToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnConfirm,
      @NonNull TextView tvToolbarTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.tvToolbarTitle = tvToolbarTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMineEditToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMineEditToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards only when asked, so a null parent is
    // fine unless attachToParent is true.
    View root = inflater.inflate(R.layout.layout_mine_edit_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMineEditToolbarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The lookup order btnBack, btnConfirm, tvToolbarTitle decides which id the exception reports
    // when several are missing.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.tvToolbarTitle;
      TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvToolbarTitle == null) {
        break missingId;
      }

      return new LayoutMineEditToolbarBinding((FrameLayout) rootView, btnBack, btnConfirm,
          tvToolbarTitle);
    }
    // getResourceName turns the numeric id back into its package:type/name form, so the message
    // shows a readable view id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
