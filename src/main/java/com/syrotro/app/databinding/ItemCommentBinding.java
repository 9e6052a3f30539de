/*
 * Binds one comment row: avatar, area, text and time views under a LinearLayout root. inflate
 * creates the row and passes it to bind, which fetches the four ids in order and builds the
 * binding only if all are present; otherwise it throws NullPointerException with the missing
 * view's resource name. Instances come only from bind, so every field is set.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * Binding for item_comment, one comment row stacked into a layoutComments container.
 */
public final class ItemCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCommentAvatar;

  @NonNull
  public final TextView tvCommentArea;

  @NonNull
  public final TextView tvCommentText;

  @NonNull
  public final TextView tvCommentTime;

  /**
   * Private, reached only from bind once each of the four views was found.
   */
  private ItemCommentBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCommentAvatar,
      @NonNull TextView tvCommentArea, @NonNull TextView tvCommentText,
      @NonNull TextView tvCommentTime) {
    this.rootView = rootView;
    this.ivCommentAvatar = ivCommentAvatar;
    this.tvCommentArea = tvCommentArea;
    this.tvCommentText = tvCommentText;
    this.tvCommentTime = tvCommentTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only provides layout params; with attachToParent true the parent must be
    // non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.item_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The checks stop at the first null, so a layout missing both tvCommentArea and tvCommentTime
    // reports only tvCommentArea.
    missingId: {
      id = R.id.ivCommentAvatar;
      ImageView ivCommentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCommentAvatar == null) {
        break missingId;
      }

      id = R.id.tvCommentArea;
      TextView tvCommentArea = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentArea == null) {
        break missingId;
      }

      id = R.id.tvCommentText;
      TextView tvCommentText = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentText == null) {
        break missingId;
      }

      id = R.id.tvCommentTime;
      TextView tvCommentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentTime == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemCommentBinding((LinearLayout) rootView, ivCommentAvatar, tvCommentArea,
          tvCommentText, tvCommentTime);
    }
    // Converts the recorded id into its package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
