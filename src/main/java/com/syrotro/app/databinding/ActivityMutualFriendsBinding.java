/*
 * Connects the layout R.layout.activity_mutual_friends, rooted at a LinearLayout, to a
 * RecyclerView and a nested LayoutFriendSubpageToolbarBinding. inflate builds the tree, adds it to
 * a parent when asked, and passes the root to bind. bind finds both IDs, builds the toolbar
 * binding from the found view, and throws a NullPointerException that names the first absent ID.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityMutualFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvMutualFriends;

  /**
   * Stores the toolbar's nested binding, not the view itself, so its contents are reached through
   * that binding.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  private ActivityMutualFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvMutualFriends, @NonNull LayoutFriendSubpageToolbarBinding toolbar) {
    this.rootView = rootView;
    this.rvMutualFriends = rvMutualFriends;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMutualFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMutualFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_mutual_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMutualFriendsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rvMutualFriends;
      RecyclerView rvMutualFriends = ViewBindings.findChildViewById(rootView, id);
      if (rvMutualFriends == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Only presence is checked here, so the found view is typed as plain View before it is
      // handed to the nested bind.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only after rvMutualFriends has been found, so a missing list is reported before any
      // toolbar lookup is tried.
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      // The cast needs a LinearLayout root, or it throws ClassCastException after both lookups
      // pass.
      return new ActivityMutualFriendsBinding((LinearLayout) rootView, rvMutualFriends,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
