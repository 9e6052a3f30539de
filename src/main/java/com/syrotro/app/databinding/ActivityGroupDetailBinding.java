/*
 * Binds R.layout.activity_group_detail, covering the member list, four menu rows, a mute row with
 * its switch, four spacer views, a destructive action button and the toolbar. inflate builds the
 * view tree and passes it to bind. bind checks thirteen ids in a fixed order and wraps the menu
 * rows and toolbar in their own binding classes. It returns an instance only when every id
 * resolves, otherwise it throws naming the first missing one.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityGroupDetailBinding implements ViewBinding {
  /**
   * bind casts the received view to LinearLayout, so any other root type fails there with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDestructive;

  /**
   * The four menu rows reuse the friend detail row layout, so each is an
   * ItemFriendDetailMenuBinding and its inner views are reached through it.
   */
  @NonNull
  public final ItemFriendDetailMenuBinding itemAdmin;

  @NonNull
  public final ItemFriendDetailMenuBinding itemAnnouncement;

  @NonNull
  public final ItemFriendDetailMenuBinding itemClearChat;

  @NonNull
  public final ItemFriendDetailMenuBinding itemGroupName;

  /**
   * The mute row and its switch are held separately, so the row container and the Switch can each
   * be reached without searching inside the other.
   */
  @NonNull
  public final LinearLayout rowMute;

  @NonNull
  public final RecyclerView rvMembers;

  /**
   * The spacers are typed as plain View, so any view class placed under these ids satisfies the
   * lookup.
   */
  @NonNull
  public final View spacerAfterAdmin;

  @NonNull
  public final View spacerAfterAnnouncement;

  @NonNull
  public final View spacerAfterClearChat;

  @NonNull
  public final View spacerAfterMute;

  @NonNull
  public final Switch switchMute;

  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  /**
   * Private, so instances come only from bind after every lookup succeeded; the constructor stores
   * references without checking them.
   */
  private ActivityGroupDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDestructive, @NonNull ItemFriendDetailMenuBinding itemAdmin,
      @NonNull ItemFriendDetailMenuBinding itemAnnouncement,
      @NonNull ItemFriendDetailMenuBinding itemClearChat,
      @NonNull ItemFriendDetailMenuBinding itemGroupName, @NonNull LinearLayout rowMute,
      @NonNull RecyclerView rvMembers, @NonNull View spacerAfterAdmin,
      @NonNull View spacerAfterAnnouncement, @NonNull View spacerAfterClearChat,
      @NonNull View spacerAfterMute, @NonNull Switch switchMute,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar) {
    this.rootView = rootView;
    this.btnDestructive = btnDestructive;
    this.itemAdmin = itemAdmin;
    this.itemAnnouncement = itemAnnouncement;
    this.itemClearChat = itemClearChat;
    this.itemGroupName = itemGroupName;
    this.rowMute = rowMute;
    this.rvMembers = rvMembers;
    this.spacerAfterAdmin = spacerAfterAdmin;
    this.spacerAfterAnnouncement = spacerAfterAnnouncement;
    this.spacerAfterClearChat = spacerAfterClearChat;
    this.spacerAfterMute = spacerAfterMute;
    this.switchMute = switchMute;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null or addView throws NullPointerException.
   * Inflation always passes false so this method returns the new root rather than the parent.
   */
  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_group_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupDetailBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, after a break, it still holds the id that failed.
    int id;
    missingId: {
      id = R.id.btnDestructive;
      TextView btnDestructive = ViewBindings.findChildViewById(rootView, id);
      if (btnDestructive == null) {
        break missingId;
      }

      id = R.id.itemAdmin;
      // Menu rows are fetched as plain Views and handed to ItemFriendDetailMenuBinding.bind; the
      // resulting binding is what the instance stores.
      View itemAdmin = ViewBindings.findChildViewById(rootView, id);
      if (itemAdmin == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemAdmin = ItemFriendDetailMenuBinding.bind(itemAdmin);

      id = R.id.itemAnnouncement;
      View itemAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (itemAnnouncement == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemAnnouncement = ItemFriendDetailMenuBinding.bind(itemAnnouncement);

      id = R.id.itemClearChat;
      View itemClearChat = ViewBindings.findChildViewById(rootView, id);
      if (itemClearChat == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemClearChat = ItemFriendDetailMenuBinding.bind(itemClearChat);

      id = R.id.itemGroupName;
      View itemGroupName = ViewBindings.findChildViewById(rootView, id);
      if (itemGroupName == null) {
        break missingId;
      }
      ItemFriendDetailMenuBinding binditemGroupName = ItemFriendDetailMenuBinding.bind(itemGroupName);

      id = R.id.rowMute;
      LinearLayout rowMute = ViewBindings.findChildViewById(rootView, id);
      if (rowMute == null) {
        break missingId;
      }

      id = R.id.rvMembers;
      RecyclerView rvMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvMembers == null) {
        break missingId;
      }

      id = R.id.spacerAfterAdmin;
      View spacerAfterAdmin = ViewBindings.findChildViewById(rootView, id);
      if (spacerAfterAdmin == null) {
        break missingId;
      }

      id = R.id.spacerAfterAnnouncement;
      View spacerAfterAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (spacerAfterAnnouncement == null) {
        break missingId;
      }

      id = R.id.spacerAfterClearChat;
      View spacerAfterClearChat = ViewBindings.findChildViewById(rootView, id);
      if (spacerAfterClearChat == null) {
        break missingId;
      }

      id = R.id.spacerAfterMute;
      View spacerAfterMute = ViewBindings.findChildViewById(rootView, id);
      if (spacerAfterMute == null) {
        break missingId;
      }

      id = R.id.switchMute;
      // android.widget.Switch must match the view's class; a view of another type under this id
      // fails with ClassCastException rather than null.
      Switch switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      LayoutFriendSubpageToolbarBinding bindtoolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      // Only reached when all thirteen lookups succeeded; the cast of rootView is the step in this
      // statement that can still fail.
      return new ActivityGroupDetailBinding((LinearLayout) rootView, btnDestructive, binditemAdmin,
          binditemAnnouncement, binditemClearChat, binditemGroupName, rowMute, rvMembers,
          spacerAfterAdmin, spacerAfterAnnouncement, spacerAfterClearChat, spacerAfterMute,
          switchMute, bindtoolbar);
    }
    // Lookups stop at the first gap, so only one id is named. For example, if rowMute and
    // switchMute were both absent, the message names rowMute alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
