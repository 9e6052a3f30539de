/*
 * Gives typed access to an ImageView and two TextViews of the activity_complaint_success layout.
 * Inflation goes through bind, which looks up the three children and throws a NullPointerException
 * with the resource name of the first one absent.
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
 * 投诉反馈成功页面ViewBinding
 */
public final class ActivityComplaintSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView tvFeedbackNo;

  @NonNull
  public final TextView tvSupportEmail;

  private ActivityComplaintSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBack,
      @NonNull TextView tvFeedbackNo,
      @NonNull TextView tvSupportEmail) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvFeedbackNo = tvFeedbackNo;
    this.tvSupportEmail = tvSupportEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComplaintSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplaintSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; a true attachToParent adds the root to parent explicitly, so
    // parent cannot be null in that case.
    View root = inflater.inflate(R.layout.activity_complaint_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplaintSuccessBinding bind(@NonNull View rootView) {
    // Each lookup is nested inside the previous one's success, and id is updated first so the
    // error path knows which one failed. For example, a missing tvFeedbackNo is reported and
    // tvSupportEmail is never searched.
    int id = R.id.btnBack;
    ImageView btnBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
    if (btnBack != null) {
      id = R.id.tvFeedbackNo;
      TextView tvFeedbackNo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackNo != null) {
        id = R.id.tvSupportEmail;
        TextView tvSupportEmail = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvSupportEmail != null) {
          return new ActivityComplaintSuccessBinding((LinearLayout) rootView, btnBack,
              tvFeedbackNo, tvSupportEmail);
        }
      }
    }
    // getResourceName converts the int ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
