/*
 * Wraps the home "more" popup layout: a LinearLayout root with two LinearLayout rows, rowAddFriend
 * and rowStartGroup. Both inflate overloads create the tree and pass it to bind. bind resolves
 * both rows once, throws on a missing one, and stores them with the root. getRoot returns that
 * root for showing the popup.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class PopupHomeMoreMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowAddFriend;

  @NonNull
  public final LinearLayout rowStartGroup;

  private PopupHomeMoreMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowAddFriend,
      @NonNull LinearLayout rowStartGroup) {
    this.rootView = rootView;
    this.rowAddFriend = rowAddFriend;
    this.rowStartGroup = rowStartGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupHomeMoreMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach, which suits content handed to a popup window rather than a view
    // group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupHomeMoreMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here is fixed; attaching happens only through addView below, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.popup_home_more_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupHomeMoreMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The rows are looked up in order, so if rowAddFriend is missing the method stops there
    // without checking rowStartGroup.
    missingId: {
      id = R.id.rowAddFriend;
      LinearLayout rowAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (rowAddFriend == null) {
        break missingId;
      }

      id = R.id.rowStartGroup;
      LinearLayout rowStartGroup = ViewBindings.findChildViewById(rootView, id);
      if (rowStartGroup == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new PopupHomeMoreMenuBinding((LinearLayout) rootView, rowAddFriend, rowStartGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
