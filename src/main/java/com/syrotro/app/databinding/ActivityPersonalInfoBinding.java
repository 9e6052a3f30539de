/*
 * Binds the activity_personal_info layout: two avatar images, five rows that each get their own
 * ItemPersonalInfoRowBinding, and a nested toolbar binding. inflate creates the tree and passes
 * the root to bind, which looks up each child by id in order. Each row and toolbar view is wrapped
 * in its nested binding as soon as it is found. Any absent child ends the bind with a
 * NullPointerException naming its id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityPersonalInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivAvatarEdit;

  /**
   * The five row fields share one binding type, so each row exposes the same members; which row is
   * which comes only from the outer id it was found under.
   */
  @NonNull
  public final ItemPersonalInfoRowBinding rowInviteCode;

  @NonNull
  public final ItemPersonalInfoRowBinding rowName;

  @NonNull
  public final ItemPersonalInfoRowBinding rowRadiusId;

  @NonNull
  public final ItemPersonalInfoRowBinding rowRegion;

  @NonNull
  public final ItemPersonalInfoRowBinding rowSignature;

  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  private ActivityPersonalInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivAvatarEdit,
      @NonNull ItemPersonalInfoRowBinding rowInviteCode,
      @NonNull ItemPersonalInfoRowBinding rowName,
      @NonNull ItemPersonalInfoRowBinding rowRadiusId,
      @NonNull ItemPersonalInfoRowBinding rowRegion,
      @NonNull ItemPersonalInfoRowBinding rowSignature,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivAvatarEdit = ivAvatarEdit;
    this.rowInviteCode = rowInviteCode;
    this.rowName = rowName;
    this.rowRadiusId = rowRadiusId;
    this.rowRegion = rowRegion;
    this.rowSignature = rowSignature;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, if any, shapes the root's layout params, and attaching is done by addView
   * afterwards so that bind gets the layout root. attachToParent true with a null parent throws at
   * addView.
   */
  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_personal_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalInfoBinding bind(@NonNull View rootView) {
    // Holds the id being searched, and after a break it is the first absent one. With both avatars
    // and rowInviteCode found but rowName missing, the message names rowName and the remaining
    // four lookups never run.
    int id;
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivAvatarEdit;
      ImageView ivAvatarEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarEdit == null) {
        break missingId;
      }

      // Row views are found as plain View and wrapped in a row binding right after the null check,
      // so a later missing view abandons any row bindings already built.
      id = R.id.rowInviteCode;
      View rowInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (rowInviteCode == null) {
        break missingId;
      }
      ItemPersonalInfoRowBinding binding_rowInviteCode = ItemPersonalInfoRowBinding.bind(rowInviteCode);

      id = R.id.rowName;
      View rowName = ViewBindings.findChildViewById(rootView, id);
      if (rowName == null) {
        break missingId;
      }
      ItemPersonalInfoRowBinding binding_rowName = ItemPersonalInfoRowBinding.bind(rowName);

      id = R.id.rowRadiusId;
      View rowRadiusId = ViewBindings.findChildViewById(rootView, id);
      if (rowRadiusId == null) {
        break missingId;
      }
      ItemPersonalInfoRowBinding binding_rowRadiusId = ItemPersonalInfoRowBinding.bind(rowRadiusId);

      id = R.id.rowRegion;
      View rowRegion = ViewBindings.findChildViewById(rootView, id);
      if (rowRegion == null) {
        break missingId;
      }
      ItemPersonalInfoRowBinding binding_rowRegion = ItemPersonalInfoRowBinding.bind(rowRegion);

      id = R.id.rowSignature;
      View rowSignature = ViewBindings.findChildViewById(rootView, id);
      if (rowSignature == null) {
        break missingId;
      }
      ItemPersonalInfoRowBinding binding_rowSignature = ItemPersonalInfoRowBinding.bind(rowSignature);

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      // Reached only when all eight outer lookups succeeded; the root cast fails with
      // ClassCastException if the root is not a LinearLayout.
      return new ActivityPersonalInfoBinding((LinearLayout) rootView, ivAvatar, ivAvatarEdit,
          binding_rowInviteCode, binding_rowName, binding_rowRadiusId, binding_rowRegion,
          binding_rowSignature, binding_toolbar);
    }
    // Only the outer id is named here, e.g. "com.syrotro.app:id/rowRegion". A missing inner
    // view is reported by the row's own bind instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
