/*
 * Gives typed access to the seven text views of the item_my_feedback layout: number, reason,
 * reported, two status views, time and type. Inflating goes through bind, which runs the lookups
 * in a fixed order inside a labeled block. The first lookup that returns null breaks out to a
 * throw that names its ID, so a binding is either complete or never created.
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

public final class ItemMyFeedbackBinding implements ViewBinding {
  /**
   * LinearLayout root of the feedback entry; all seven TextViews are searched for beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvNo;

  @NonNull
  public final TextView tvReason;

  @NonNull
  public final TextView tvReported;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStatusRight;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvType;

  /**
   * Private, so every instance comes from bind with all seven views already checked as non-null.
   */
  private ItemMyFeedbackBinding(@NonNull LinearLayout rootView, @NonNull TextView tvNo,
      @NonNull TextView tvReason, @NonNull TextView tvReported, @NonNull TextView tvStatus,
      @NonNull TextView tvStatusRight, @NonNull TextView tvTime, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.tvNo = tvNo;
    this.tvReason = tvReason;
    this.tvReported = tvReported;
    this.tvStatus = tvStatus;
    this.tvStatusRight = tvStatusRight;
    this.tvTime = tvTime;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here. Whether the view is attached depends on
    // attachToParent and the addView below.
    View root = inflater.inflate(R.layout.item_my_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyFeedbackBinding bind(@NonNull View rootView) {
    // Reassigned before each of the seven lookups, so it always holds the ID being searched when a
    // break occurs.
    int id;
    // The order of lookups decides which ID is reported: if both tvReason and tvTime are missing,
    // only tvReason is named, because the block exits at its check.
    missingId: {
      id = R.id.tvNo;
      TextView tvNo = ViewBindings.findChildViewById(rootView, id);
      if (tvNo == null) {
        break missingId;
      }

      id = R.id.tvReason;
      TextView tvReason = ViewBindings.findChildViewById(rootView, id);
      if (tvReason == null) {
        break missingId;
      }

      id = R.id.tvReported;
      TextView tvReported = ViewBindings.findChildViewById(rootView, id);
      if (tvReported == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusRight;
      TextView tvStatusRight = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusRight == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // Reached only after all seven checks pass. The root must be a LinearLayout, or this cast
      // throws ClassCastException.
      return new ItemMyFeedbackBinding((LinearLayout) rootView, tvNo, tvReason, tvReported, tvStatus,
          tvStatusRight, tvTime, tvType);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
