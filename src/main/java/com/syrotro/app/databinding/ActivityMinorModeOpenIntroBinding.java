/*
 * Connects the layout R.layout.activity_minor_mode_open_intro, a LinearLayout root with an
 * ImageButton and a TextView, to two final fields. inflate builds the tree, adds it to a parent
 * when asked, and passes the root to bind. bind looks up both IDs in order and throws a
 * NullPointerException that names the first one absent.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityMinorModeOpenIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnConfirmOpen;

  /**
   * Private, so only bind creates instances, and only once both lookups have returned non-null.
   */
  private ActivityMinorModeOpenIntroBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnConfirmOpen) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirmOpen = btnConfirmOpen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMinorModeOpenIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMinorModeOpenIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true, parent must be non-null for the addView
    // call.
    View root = inflater.inflate(R.layout.activity_minor_mode_open_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMinorModeOpenIntroBinding bind(@NonNull View rootView) {
    int id;
    // btnBack is checked first, so if both views are missing the message names btnBack only.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirmOpen;
      TextView btnConfirmOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmOpen == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other class throws
      // ClassCastException here after both lookups pass.
      return new ActivityMinorModeOpenIntroBinding((LinearLayout) rootView, btnBack, btnConfirmOpen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
