/*
 * Holds direct references to the views of R.layout.activity_friend_detail so callers read fields
 * instead of repeating id lookups. An instance comes from inflate, which builds the view tree and
 * hands it to bind, or from bind on a tree inflated elsewhere. bind resolves each id in a fixed
 * order and wraps the five menu rows and the toolbar in their own binding classes. It then either
 * returns a fully populated instance or throws, and afterwards the instance only hands out the
 * stored references.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityFriendDetailBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to LinearLayout, so a layout whose
   * root is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSendMessage;

  @NonNull
  public final FrameLayout flAvatar;

  /**
   * The menu rows are held as ItemFriendDetailMenuBinding rather than raw Views, so a row's inner
   * views are reached through this nested binding, for example itemComplain's own fields.
   */
  @NonNull
  public final ItemFriendDetailMenuBinding itemComplain;

  @NonNull
  public final ItemFriendDetailMenuBinding itemHomepage;

  @NonNull
  public final ItemFriendDetailMenuBinding itemMutualFriends;

  @NonNull
  public final ItemFriendDetailMenuBinding itemPermission;

  @NonNull
  public final ItemFriendDetailMenuBinding itemRemark;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivVerifiedBadge;

  @NonNull
  public final LinearLayout llMenuGroupAction;

  @NonNull
  public final LinearLayout llMenuGroupRemark;

  @NonNull
  public final LinearLayout llOfficialBadge;

  /**
   * The included toolbar is likewise stored as its own binding, so its views are read through
   * toolbar and not from this class.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvNicknameDetail;

  @NonNull
  public final TextView tvRadiusId;

  @NonNull
  public final TextView tvRegion;

  @NonNull
  public final TextView tvVerifiedBadgeLabel;

  /**
   * Private, so every instance goes through bind, which has already confirmed each argument was
   * found; the constructor stores references without any checks of its own.
   */
  private ActivityFriendDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSendMessage, @NonNull FrameLayout flAvatar,
      @NonNull ItemFriendDetailMenuBinding itemComplain,
      @NonNull ItemFriendDetailMenuBinding itemHomepage,
      @NonNull ItemFriendDetailMenuBinding itemMutualFriends,
      @NonNull ItemFriendDetailMenuBinding itemPermission,
      @NonNull ItemFriendDetailMenuBinding itemRemark, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivVerifiedBadge, @NonNull LinearLayout llMenuGroupAction,
      @NonNull LinearLayout llMenuGroupRemark, @NonNull LinearLayout llOfficialBadge,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar, @NonNull TextView tvNickname,
      @NonNull TextView tvNicknameDetail, @NonNull TextView tvRadiusId,
      @NonNull TextView tvRegion, @NonNull TextView tvVerifiedBadgeLabel) {
    this.rootView = rootView;
    this.btnSendMessage = btnSendMessage;
    this.flAvatar = flAvatar;
    this.itemComplain = itemComplain;
    this.itemHomepage = itemHomepage;
    this.itemMutualFriends = itemMutualFriends;
    this.itemPermission = itemPermission;
    this.itemRemark = itemRemark;
    this.ivAvatar = ivAvatar;
    this.ivVerifiedBadge = ivVerifiedBadge;
    this.llMenuGroupAction = llMenuGroupAction;
    this.llMenuGroupRemark = llMenuGroupRemark;
    this.llOfficialBadge = llOfficialBadge;
    this.toolbar = toolbar;
    this.tvNickname = tvNickname;
    this.tvNicknameDetail = tvNicknameDetail;
    this.tvRadiusId = tvRadiusId;
    this.tvRegion = tvRegion;
    this.tvVerifiedBadgeLabel = tvVerifiedBadgeLabel;
  }

  /**
   * Declared with the narrower LinearLayout return type, which the ViewBinding contract allows, so
   * callers can use the root as a LinearLayout without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root receives no layout params from a container; use the
   * three-argument form when the result will sit in a known ViewGroup.
   */
  @NonNull
  public static ActivityFriendDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the parent only supplies layout params; attaching happens separately
    // below, which keeps the return value the new root rather than the parent.
    View root = inflater.inflate(R.layout.activity_friend_detail, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendDetailBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, after a break, it still holds the id of the view that
    // was not found.
    int id;
    // Labeled block: a failed lookup breaks out to the error path after it, while success returns
    // from inside, so the code after the block runs only on failure.
    missingId: {
      id = R.id.btnSendMessage;
      // findChildViewById searches the views under rootView and yields null for an absent id,
      // which triggers the break. A view of another type under that id fails the generic cast with
      // ClassCastException instead.
      TextView btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.flAvatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.itemComplain;
      // Included rows are fetched as plain Views and then passed to
      // ItemFriendDetailMenuBinding.bind, whose result is what gets stored.
      View itemComplain = ViewBindings.findChildViewById(rootView, id);
      if (itemComplain == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemComplain = ItemFriendDetailMenuBinding.bind(itemComplain);

      id = R.id.itemHomepage;
      View itemHomepage = ViewBindings.findChildViewById(rootView, id);
      if (itemHomepage == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemHomepage = ItemFriendDetailMenuBinding.bind(itemHomepage);

      id = R.id.itemMutualFriends;
      View itemMutualFriends = ViewBindings.findChildViewById(rootView, id);
      if (itemMutualFriends == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemMutualFriends = ItemFriendDetailMenuBinding.bind(itemMutualFriends);

      id = R.id.itemPermission;
      View itemPermission = ViewBindings.findChildViewById(rootView, id);
      if (itemPermission == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemPermission = ItemFriendDetailMenuBinding.bind(itemPermission);

      id = R.id.itemRemark;
      View itemRemark = ViewBindings.findChildViewById(rootView, id);
      if (itemRemark == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemRemark = ItemFriendDetailMenuBinding.bind(itemRemark);

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivVerifiedBadge;
      ImageView ivVerifiedBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivVerifiedBadge == null) {
        break missingId;
      }

      id = R.id.llMenuGroupAction;
      LinearLayout llMenuGroupAction = ViewBindings.findChildViewById(rootView, id);
      if (llMenuGroupAction == null) {
        break missingId;
      }

      id = R.id.llMenuGroupRemark;
      LinearLayout llMenuGroupRemark = ViewBindings.findChildViewById(rootView, id);
      if (llMenuGroupRemark == null) {
        break missingId;
      }

      id = R.id.llOfficialBadge;
      LinearLayout llOfficialBadge = ViewBindings.findChildViewById(rootView, id);
      if (llOfficialBadge == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      LayoutFriendSubpageToolbarBinding bindtoolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      // Lookups run in this fixed order and stop at the first gap, so only one id is reported. If
      // both tvNickname and tvRegion were absent, the message would name tvNickname and tvRegion
      // would never be checked.
      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvNicknameDetail;
      TextView tvNicknameDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvNicknameDetail == null) {
        break missingId;
      }

      id = R.id.tvRadiusId;
      TextView tvRadiusId = ViewBindings.findChildViewById(rootView, id);
      if (tvRadiusId == null) {
        break missingId;
      }

      id = R.id.tvRegion;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      id = R.id.tvVerifiedBadgeLabel;
      TextView tvVerifiedBadgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifiedBadgeLabel == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeeded; the cast of rootView is the remaining
      // step in this statement that can fail.
      return new ActivityFriendDetailBinding((LinearLayout) rootView, btnSendMessage, flAvatar,
          binditemComplain, binditemHomepage, binditemMutualFriends, binditemPermission,
          binditemRemark, ivAvatar, ivVerifiedBadge, llMenuGroupAction, llMenuGroupRemark,
          llOfficialBadge, bindtoolbar, tvNickname, tvNicknameDetail, tvRadiusId, tvRegion,
          tvVerifiedBadgeLabel);
    }
    // getResourceName turns the int id into its package:type/entry name so the message names the
    // view rather than a number. It throws Resources.NotFoundException if the id is unknown to
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Raised at bind time, so a layout lacking a required view fails immediately rather than at
    // the first field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
