/*
 * Holds the views of the fragment_mine layout, whose root is a ScrollView. Either inflate method
 * builds the tree and passes its root to bind, which looks up fourteen child ids in a fixed order
 * and hands them to the private constructor. Five of those ids are include roots. Each one is
 * wrapped in its own ItemMineMenuBinding as soon as it is found, so callers reach those rows
 * through bindings rather than raw Views. If any id is missing, bind throws with the first absent
 * name and builds no binding.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Typed ScrollView because bind casts the supplied root to that class; exposed only through
   * getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnCopyInviteCode;

  @NonNull
  public final ImageButton btnCopyRadiusId;

  /**
   * The five item fields share one binding type, so every menu row offers the same typed views;
   * each holds a binding, not the included root view.
   */
  @NonNull
  public final ItemMineMenuBinding itemDuration;

  @NonNull
  public final ItemMineMenuBinding itemHome;

  @NonNull
  public final ItemMineMenuBinding itemLog;

  @NonNull
  public final ItemMineMenuBinding itemPlanet;

  @NonNull
  public final ItemMineMenuBinding itemSettings;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivUserChevron;

  @NonNull
  public final LinearLayout radiusRow;

  @NonNull
  public final TextView tvInviteCode;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvRadiusId;

  @NonNull
  public final LinearLayout userCard;

  /**
   * Private, so bind is the only way to create an instance, and every argument has already passed
   * its null check there.
   */
  private FragmentMineBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnCopyInviteCode, @NonNull ImageButton btnCopyRadiusId,
      @NonNull ItemMineMenuBinding itemDuration, @NonNull ItemMineMenuBinding itemHome,
      @NonNull ItemMineMenuBinding itemLog, @NonNull ItemMineMenuBinding itemPlanet,
      @NonNull ItemMineMenuBinding itemSettings, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivUserChevron, @NonNull LinearLayout radiusRow,
      @NonNull TextView tvInviteCode, @NonNull TextView tvNickname, @NonNull TextView tvRadiusId,
      @NonNull LinearLayout userCard) {
    this.rootView = rootView;
    this.btnCopyInviteCode = btnCopyInviteCode;
    this.btnCopyRadiusId = btnCopyRadiusId;
    this.itemDuration = itemDuration;
    this.itemHome = itemHome;
    this.itemLog = itemLog;
    this.itemPlanet = itemPlanet;
    this.itemSettings = itemSettings;
    this.ivAvatar = ivAvatar;
    this.ivUserChevron = ivUserChevron;
    this.radiusRow = radiusRow;
    this.tvInviteCode = tvInviteCode;
    this.tvNickname = tvNickname;
    this.tvRadiusId = tvRadiusId;
    this.userCard = userCard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no container, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent still supplies layout params while false keeps the returned view the layout root;
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming that view.
    int id;
    missingId: {
      // Lookups run in field order. If both ivAvatar and userCard are absent, id holds
      // R.id.ivAvatar at the break, so only ivAvatar is named.
      id = R.id.btnCopyInviteCode;
      ImageButton btnCopyInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyInviteCode == null) {
        break missingId;
      }

      id = R.id.btnCopyRadiusId;
      ImageButton btnCopyRadiusId = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyRadiusId == null) {
        break missingId;
      }

      id = R.id.itemDuration;
      // Taken as a plain View, since only the binding built from it is kept.
      View itemDuration = ViewBindings.findChildViewById(rootView, id);
      if (itemDuration == null) {
        break missingId;
      }
      // Runs only after the null check, so it always receives a found include root. An exception
      // from ItemMineMenuBinding.bind escapes directly and bypasses the missing-id message below.
      ItemMineMenuBinding binditemDuration = ItemMineMenuBinding.bind(itemDuration);

      id = R.id.itemHome;
      View itemHome = ViewBindings.findChildViewById(rootView, id);
      if (itemHome == null) {
        break missingId;
      }
      ItemMineMenuBinding binditemHome = ItemMineMenuBinding.bind(itemHome);

      id = R.id.itemLog;
      View itemLog = ViewBindings.findChildViewById(rootView, id);
      if (itemLog == null) {
        break missingId;
      }
      ItemMineMenuBinding binditemLog = ItemMineMenuBinding.bind(itemLog);

      id = R.id.itemPlanet;
      View itemPlanet = ViewBindings.findChildViewById(rootView, id);
      if (itemPlanet == null) {
        break missingId;
      }
      ItemMineMenuBinding binditemPlanet = ItemMineMenuBinding.bind(itemPlanet);

      id = R.id.itemSettings;
      View itemSettings = ViewBindings.findChildViewById(rootView, id);
      if (itemSettings == null) {
        break missingId;
      }
      ItemMineMenuBinding binditemSettings = ItemMineMenuBinding.bind(itemSettings);

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivUserChevron;
      ImageView ivUserChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivUserChevron == null) {
        break missingId;
      }

      id = R.id.radiusRow;
      LinearLayout radiusRow = ViewBindings.findChildViewById(rootView, id);
      if (radiusRow == null) {
        break missingId;
      }

      id = R.id.tvInviteCode;
      TextView tvInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteCode == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvRadiusId;
      TextView tvRadiusId = ViewBindings.findChildViewById(rootView, id);
      if (tvRadiusId == null) {
        break missingId;
      }

      id = R.id.userCard;
      LinearLayout userCard = ViewBindings.findChildViewById(rootView, id);
      if (userCard == null) {
        break missingId;
      }

      // The ScrollView cast is the only check on the root's type; a root of another class passes
      // every lookup and then throws ClassCastException here.
      return new FragmentMineBinding((ScrollView) rootView, btnCopyInviteCode, btnCopyRadiusId,
          binditemDuration, binditemHome, binditemLog, binditemPlanet, binditemSettings, ivAvatar,
          ivUserChevron, radiusRow, tvInviteCode, tvNickname, tvRadiusId, userCard);
    }
    // Reports the first absent id, for example "com.syrotro.app:id/userCard", as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
