/*
 * Holds typed references to the alphabetIndex and layoutSelected containers, two RecyclerViews and
 * three TextViews of a layout whose root is a LinearLayout. inflate builds the tree and hands the
 * root to bind, which locates all seven children or throws with the id of the first one not found.
 * The constructor is private, so every binding obtained has all fields non-null.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivitySelectFriendsForGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout alphabetIndex;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final LinearLayout layoutSelected;

  /**
   * The RecyclerViews are only referenced; this binding sets no adapter or layout manager on them.
   */
  @NonNull
  public final RecyclerView rvFriends;

  @NonNull
  public final RecyclerView rvSelected;

  @NonNull
  public final TextView tvTitle;

  private ActivitySelectFriendsForGroupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout alphabetIndex, @NonNull TextView btnCancel, @NonNull TextView btnDone,
      @NonNull LinearLayout layoutSelected, @NonNull RecyclerView rvFriends,
      @NonNull RecyclerView rvSelected, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.alphabetIndex = alphabetIndex;
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
    this.layoutSelected = layoutSelected;
    this.rvFriends = rvFriends;
    this.rvSelected = rvSelected;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Gives back the LinearLayout that bind received and cast.
    return rootView;
  }

  @NonNull
  public static ActivitySelectFriendsForGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no parent-derived layout parameters, and the caller must
    // attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectFriendsForGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attachment happens through the addView below or
    // not at all.
    View root = inflater.inflate(R.layout.activity_select_friends_for_group, parent, false);
    if (attachToParent) {
      // parent must be non-null here. The root is attached before bind, so a failed lookup leaves
      // it attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectFriendsForGroupBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; its id is then reported.
    int id;
    // Order matters for error reporting: if rvFriends and tvTitle are both absent, the break comes
    // at rvFriends and only that id is reported.
    missingId: {
      id = R.id.alphabetIndex;
      LinearLayout alphabetIndex = ViewBindings.findChildViewById(rootView, id);
      if (alphabetIndex == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.layoutSelected;
      LinearLayout layoutSelected = ViewBindings.findChildViewById(rootView, id);
      if (layoutSelected == null) {
        break missingId;
      }

      id = R.id.rvFriends;
      RecyclerView rvFriends = ViewBindings.findChildViewById(rootView, id);
      if (rvFriends == null) {
        break missingId;
      }

      id = R.id.rvSelected;
      RecyclerView rvSelected = ViewBindings.findChildViewById(rootView, id);
      if (rvSelected == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast is done last, after all seven views were found below it.
      return new ActivitySelectFriendsForGroupBinding((LinearLayout) rootView, alphabetIndex,
          btnCancel, btnDone, layoutSelected, rvFriends, rvSelected, tvTitle);
    }
    // The stored id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
