/*
 * Binds the activity_personal_home layout: an avatar, a nickname and a signature, two tab labels,
 * two plain View indicators, two RecyclerViews, a comment bar layout with a comment input and a
 * send button, and a nested toolbar binding. Both inflate overloads build the tree from the layout
 * and pass its root to bind. bind finds the thirteen children in a fixed order and stops at the
 * first absent one. The resulting object only holds those views for the caller and keeps no other
 * state.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityPersonalHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSendProfileActivityComment;

  @NonNull
  public final EditText etProfileActivityComment;

  /**
   * Typed as plain View, so the lookup accepts any view class under this id and callers get only
   * View methods.
   */
  @NonNull
  public final View indicatorDynamics;

  @NonNull
  public final View indicatorGatherings;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final LinearLayout layoutProfileActivityCommentBar;

  @NonNull
  public final RecyclerView rvDynamics;

  @NonNull
  public final RecyclerView rvGatherings;

  @NonNull
  public final TextView tabDynamics;

  @NonNull
  public final TextView tabGatherings;

  /**
   * Stored as the toolbar's binding object, which bind builds from the view found under
   * R.id.toolbar.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvSignature;

  private ActivityPersonalHomeBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSendProfileActivityComment, @NonNull EditText etProfileActivityComment,
      @NonNull View indicatorDynamics, @NonNull View indicatorGatherings,
      @NonNull ImageView ivAvatar, @NonNull LinearLayout layoutProfileActivityCommentBar,
      @NonNull RecyclerView rvDynamics, @NonNull RecyclerView rvGatherings,
      @NonNull TextView tabDynamics, @NonNull TextView tabGatherings,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar, @NonNull TextView tvNickname,
      @NonNull TextView tvSignature) {
    this.rootView = rootView;
    this.btnSendProfileActivityComment = btnSendProfileActivityComment;
    this.etProfileActivityComment = etProfileActivityComment;
    this.indicatorDynamics = indicatorDynamics;
    this.indicatorGatherings = indicatorGatherings;
    this.ivAvatar = ivAvatar;
    this.layoutProfileActivityCommentBar = layoutProfileActivityCommentBar;
    this.rvDynamics = rvDynamics;
    this.rvGatherings = rvGatherings;
    this.tabDynamics = tabDynamics;
    this.tabGatherings = tabGatherings;
    this.toolbar = toolbar;
    this.tvNickname = tvNickname;
    this.tvSignature = tvSignature;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonalHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, since it is the target of addView.
   * The parent is always passed to inflate so the root's layout params suit it, while the attach
   * argument stays false so the returned view is the layout root itself.
   */
  @NonNull
  public static ActivityPersonalHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_personal_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalHomeBinding bind(@NonNull View rootView) {
    // Set before each lookup so the code after the labeled block can name the view that was
    // missing.
    int id;
    // Lookups run in field order and the first null breaks out. For example, if the four views
    // from btnSendProfileActivityComment through indicatorGatherings are found and ivAvatar is
    // not, id is R.id.ivAvatar at the break and the remaining eight lookups are skipped.
    missingId: {
      id = R.id.btnSendProfileActivityComment;
      Button btnSendProfileActivityComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendProfileActivityComment == null) {
        break missingId;
      }

      id = R.id.etProfileActivityComment;
      EditText etProfileActivityComment = ViewBindings.findChildViewById(rootView, id);
      if (etProfileActivityComment == null) {
        break missingId;
      }

      // Any view type is accepted here, but the bind still fails if no view with this id exists.
      id = R.id.indicatorDynamics;
      View indicatorDynamics = ViewBindings.findChildViewById(rootView, id);
      if (indicatorDynamics == null) {
        break missingId;
      }

      id = R.id.indicatorGatherings;
      View indicatorGatherings = ViewBindings.findChildViewById(rootView, id);
      if (indicatorGatherings == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.layoutProfileActivityCommentBar;
      LinearLayout layoutProfileActivityCommentBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutProfileActivityCommentBar == null) {
        break missingId;
      }

      id = R.id.rvDynamics;
      RecyclerView rvDynamics = ViewBindings.findChildViewById(rootView, id);
      if (rvDynamics == null) {
        break missingId;
      }

      id = R.id.rvGatherings;
      RecyclerView rvGatherings = ViewBindings.findChildViewById(rootView, id);
      if (rvGatherings == null) {
        break missingId;
      }

      id = R.id.tabDynamics;
      TextView tabDynamics = ViewBindings.findChildViewById(rootView, id);
      if (tabDynamics == null) {
        break missingId;
      }

      id = R.id.tabGatherings;
      TextView tabGatherings = ViewBindings.findChildViewById(rootView, id);
      if (tabGatherings == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's binding is built only after its view is known to be non-null.
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvSignature;
      TextView tvSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvSignature == null) {
        break missingId;
      }

      // Reached only when all thirteen views were found; the cast fails with ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityPersonalHomeBinding((LinearLayout) rootView, btnSendProfileActivityComment,
          etProfileActivityComment, indicatorDynamics, indicatorGatherings, ivAvatar,
          layoutProfileActivityCommentBar, rvDynamics, rvGatherings, tabDynamics, tabGatherings,
          binding_toolbar, tvNickname, tvSignature);
    }
    // Example message: "Missing required view with ID: com.syrotro.app:id/rvDynamics".
    String missingId = rootView.getResources().getResourceName(id);
    // One exception covers every missing id, so no binding is ever returned with a gap.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
