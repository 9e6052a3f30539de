/*
 * Binds the fragment_home layout. The inflate overloads build the tree rooted at a LinearLayout
 * and pass it to bind. bind resolves eleven views in a fixed order, including a
 * SwipeRefreshLayout, a RecyclerView, two tab texts, two plain indicator views and a comment bar
 * with its input and buttons. The first view it cannot find stops it with an exception; otherwise
 * the views become public final fields.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancelHomeComment;

  @NonNull
  public final TextView btnSendHomeComment;

  @NonNull
  public final EditText etHomeComment;

  /**
   * Typed as plain View, so the lookup accepts any view class with this id; only its absence makes
   * bind fail.
   */
  @NonNull
  public final View indicatorDynamics;

  @NonNull
  public final View indicatorGatherings;

  @NonNull
  public final LinearLayout layoutHomeCommentBar;

  @NonNull
  public final RecyclerView rvDynamics;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tabDynamics;

  @NonNull
  public final TextView tabGatherings;

  /**
   * Typed as ImageView despite the prefix, so the layout element with this id must be an ImageView
   * or the cast in bind throws.
   */
  @NonNull
  public final ImageView tvAddFriend;

  /**
   * Called only from bind with all eleven views found. Several parameters share a type, so the
   * order here and at the call site must stay in step.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancelHomeComment, @NonNull TextView btnSendHomeComment,
      @NonNull EditText etHomeComment, @NonNull View indicatorDynamics,
      @NonNull View indicatorGatherings, @NonNull LinearLayout layoutHomeCommentBar,
      @NonNull RecyclerView rvDynamics, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tabDynamics, @NonNull TextView tabGatherings,
      @NonNull ImageView tvAddFriend) {
    this.rootView = rootView;
    this.btnCancelHomeComment = btnCancelHomeComment;
    this.btnSendHomeComment = btnSendHomeComment;
    this.etHomeComment = etHomeComment;
    this.indicatorDynamics = indicatorDynamics;
    this.indicatorGatherings = indicatorGatherings;
    this.layoutHomeCommentBar = layoutHomeCommentBar;
    this.rvDynamics = rvDynamics;
    this.swipeRefresh = swipeRefresh;
    this.tabDynamics = tabDynamics;
    this.tabGatherings = tabGatherings;
    this.tvAddFriend = tvAddFriend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment; the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the root detached so that inflate returns the layout root; a given parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // A null parent with attachToParent true throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id on the first absent view.
    missingId: {
      id = R.id.btnCancelHomeComment;
      TextView btnCancelHomeComment = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelHomeComment == null) {
        break missingId;
      }

      id = R.id.btnSendHomeComment;
      TextView btnSendHomeComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendHomeComment == null) {
        break missingId;
      }

      id = R.id.etHomeComment;
      EditText etHomeComment = ViewBindings.findChildViewById(rootView, id);
      if (etHomeComment == null) {
        break missingId;
      }

      id = R.id.indicatorDynamics;
      // The result needs no narrower cast than View, so this lookup fails only when no view with
      // the id is found.
      View indicatorDynamics = ViewBindings.findChildViewById(rootView, id);
      if (indicatorDynamics == null) {
        break missingId;
      }

      id = R.id.indicatorGatherings;
      View indicatorGatherings = ViewBindings.findChildViewById(rootView, id);
      if (indicatorGatherings == null) {
        break missingId;
      }

      id = R.id.layoutHomeCommentBar;
      LinearLayout layoutHomeCommentBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutHomeCommentBar == null) {
        break missingId;
      }

      id = R.id.rvDynamics;
      RecyclerView rvDynamics = ViewBindings.findChildViewById(rootView, id);
      if (rvDynamics == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      // The SwipeRefreshLayout is one of the views found beneath the root, which itself stays a
      // LinearLayout.
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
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

      id = R.id.tvAddFriend;
      ImageView tvAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (tvAddFriend == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; another class throws
      // ClassCastException here.
      return new FragmentHomeBinding((LinearLayout) rootView, btnCancelHomeComment,
          btnSendHomeComment, etHomeComment, indicatorDynamics, indicatorGatherings,
          layoutHomeCommentBar, rvDynamics, swipeRefresh, tabDynamics, tabGatherings, tvAddFriend);
    }
    // For example, if both tab texts were absent, only tabDynamics would be named, because it is
    // checked before tabGatherings.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
