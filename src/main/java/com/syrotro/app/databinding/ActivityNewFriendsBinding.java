/*
 * Binds the activity_new_friends layout, which has a back button, a friend list and an add-friend
 * label under a LinearLayout root. inflate builds the tree and hands its root to bind. bind looks
 * up the three children in order and either returns a binding holding all of them or throws,
 * naming the first one it could not find.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityNewFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final RecyclerView rvNewFriends;

  @NonNull
  public final TextView tvAddFriend;

  private ActivityNewFriendsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull RecyclerView rvNewFriends, @NonNull TextView tvAddFriend) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rvNewFriends = rvNewFriends;
    this.tvAddFriend = tvAddFriend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout params declared on the XML root are dropped, and the view
    // gets its params from whatever it is later added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_new_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewFriendsBinding bind(@NonNull View rootView) {
    int id;
    // id records the lookup in progress, so after a break it names the missing view: with btnBack
    // found and rvNewFriends absent, the message names rvNewFriends and tvAddFriend is not
    // checked.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.rvNewFriends;
      RecyclerView rvNewFriends = ViewBindings.findChildViewById(rootView, id);
      if (rvNewFriends == null) {
        break missingId;
      }

      id = R.id.tvAddFriend;
      TextView tvAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (tvAddFriend == null) {
        break missingId;
      }

      // Every child here is stored as the found view itself, with no nested binding; the root cast
      // fails with ClassCastException if the root is not a LinearLayout.
      return new ActivityNewFriendsBinding((LinearLayout) rootView, btnBack, rvNewFriends,
          tvAddFriend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never hold a binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
