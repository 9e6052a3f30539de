/*
 * Connects the layout R.layout.activity_minor_mode_password, rooted at a LinearLayout, to an
 * ImageButton, three TextViews and a nested ViewMinorModePinInputBinding for the pin input.
 * inflate builds the tree, optionally adds it to a parent, and passes the root to bind. bind
 * resolves each ID in order, builds the nested binding from the pin input view, and throws a
 * NullPointerException that names the first absent ID.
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

public final class ActivityMinorModePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnConfirm;

  /**
   * Holds the nested binding rather than the raw view, so the pin input's contents are reached
   * through that binding.
   */
  @NonNull
  public final ViewMinorModePinInputBinding pinInput;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances exist only after bind has found every view and built the nested binding.
   */
  private ActivityMinorModePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnConfirm,
      @NonNull ViewMinorModePinInputBinding pinInput, @NonNull TextView tvForgotPassword,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.pinInput = pinInput;
    this.tvForgotPassword = tvForgotPassword;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMinorModePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMinorModePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so a true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_minor_mode_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMinorModePasswordBinding bind(@NonNull View rootView) {
    int id;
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

      id = R.id.pinInput;
      // Looked up as a plain View because only its presence is checked here; typed access comes
      // from the nested binding built next.
      View pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }
      // The nested bind runs before tvForgotPassword and tvTitle are checked, so any failure it
      // raises surfaces ahead of theirs.
      ViewMinorModePinInputBinding binding_pinInput = ViewMinorModePinInputBinding.bind(pinInput);

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast needs the given root to be a LinearLayout; another class throws
      // ClassCastException after all the lookups pass.
      return new ActivityMinorModePasswordBinding((LinearLayout) rootView, btnBack, btnConfirm,
          binding_pinInput, tvForgotPassword, tvTitle);
    }
    // id still holds the last ID tried, so the message names exactly the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
