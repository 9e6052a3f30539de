/*
 * Binds the friend confirmation dialog layout to a cancel view, a confirm view and a message view.
 * The inflate overloads create the tree from R.layout.dialog_confirm_friend and pass its root to
 * bind, which resolves the three ids in order before the constructor stores them. If any id is
 * missing, creation throws and no binding is returned.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogConfirmFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView tvConfirmMessage;

  private DialogConfirmFriendBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull TextView tvConfirmMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.tvConfirmMessage = tvConfirmMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmFriendBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has nothing to resolve the root's layout attributes
    // against, so the root has no parent-derived layout params until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding by hand lets the caller choose whether to attach; attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_confirm_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmFriendBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // findChildViewById is generic, so the cast to TextView happens at this assignment, and a
      // view with this id that is not a TextView throws a ClassCastException. If btnCancel and
      // btnConfirm are both absent, only btnCancel is reported.
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.tvConfirmMessage;
      TextView tvConfirmMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmMessage == null) {
        break missingId;
      }

      return new DialogConfirmFriendBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          tvConfirmMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends in the missing view's type/name, for example id/tvConfirmMessage.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
