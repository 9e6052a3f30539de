/*
 * Binds the item_selected_friend_chip layout, whose only looked-up child is the avatar image.
 * inflate builds the tree and calls bind. bind finds the avatar by id, keeps the FrameLayout root
 * for getRoot, and throws a NullPointerException naming the id when the avatar is absent.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * Binding for item_selected_friend_chip: one avatar under a FrameLayout root.
 */
public final class ItemSelectedFriendChipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  private ItemSelectedFriendChipBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivAvatar) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectedFriendChipBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout_ attributes are ignored, so the caller must set
    // layout params if it needs them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectedFriendChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_selected_friend_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectedFriendChipBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      // The root view must be a FrameLayout; any other type makes this cast throw
      // ClassCastException.
      return new ItemSelectedFriendChipBinding((FrameLayout) rootView, ivAvatar);
    }
    // There is only one lookup, so id here is always R.id.ivAvatar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
