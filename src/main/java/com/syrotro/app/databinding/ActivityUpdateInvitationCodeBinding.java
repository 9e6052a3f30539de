/*
 * Binds the invitation-code update layout: a change button that is a LinearLayout, an included
 * toolbar held as its own binding, and the code text. bind checks btnChange, then toolbar, then
 * tvInvitationCode. The toolbar view is turned into a LayoutMineEditToolbarBinding as soon as it
 * is found, and the final cast needs the root to be a LinearLayout.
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

public final class ActivityUpdateInvitationCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnChange;

  /**
   * Holds the result of LayoutMineEditToolbarBinding.bind on the view with id toolbar, not the
   * view itself.
   */
  @NonNull
  public final LayoutMineEditToolbarBinding toolbar;

  @NonNull
  public final TextView tvInvitationCode;

  private ActivityUpdateInvitationCodeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnChange, @NonNull LayoutMineEditToolbarBinding toolbar,
      @NonNull TextView tvInvitationCode) {
    this.rootView = rootView;
    this.btnChange = btnChange;
    this.toolbar = toolbar;
    this.tvInvitationCode = tvInvitationCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateInvitationCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateInvitationCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the inflated root itself is what reaches bind. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_update_invitation_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateInvitationCodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnChange;
      LinearLayout btnChange = ViewBindings.findChildViewById(rootView, id);
      if (btnChange == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs before tvInvitationCode is looked up, so an exception from this call propagates even
      // if tvInvitationCode is also missing.
      LayoutMineEditToolbarBinding binding_toolbar = LayoutMineEditToolbarBinding.bind(toolbar);

      id = R.id.tvInvitationCode;
      TextView tvInvitationCode = ViewBindings.findChildViewById(rootView, id);
      if (tvInvitationCode == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The cast still fails if the root is not a
      // LinearLayout.
      return new ActivityUpdateInvitationCodeBinding((LinearLayout) rootView, btnChange,
          binding_toolbar, tvInvitationCode);
    }
    // id holds the first missing of btnChange, toolbar and tvInvitationCode. Its resource name
    // fills the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
