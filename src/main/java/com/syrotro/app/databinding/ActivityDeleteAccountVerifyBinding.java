/*
 * Gives typed access to five child views of the activity_delete_account_verify layout: an
 * ImageButton, two TextViews and two EditTexts. Inflation always ends in bind, which resolves each
 * view in a labeled block. It either builds the binding or throws a NullPointerException naming
 * the first ID it could not find.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * 注销账号验证页面布局
 */
public final class ActivityDeleteAccountVerifyBinding implements ViewBinding {
  /**
   * The root LinearLayout returned by getRoot; it is the view passed to bind, which casts it
   * rather than looking it up.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnConfirmVerify;

  @NonNull
  public final TextView btnSendCode;

  @NonNull
  public final EditText etMobile;

  @NonNull
  public final EditText etSmsCode;

  private ActivityDeleteAccountVerifyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnConfirmVerify,
      @NonNull TextView btnSendCode, @NonNull EditText etMobile, @NonNull EditText etSmsCode) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirmVerify = btnConfirmVerify;
    this.btnSendCode = btnSendCode;
    this.etMobile = etMobile;
    this.etSmsCode = etSmsCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeleteAccountVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeleteAccountVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here; when attachToParent is true the root is added to parent
    // afterwards, so parent must be non-null then.
    View root = inflater.inflate(R.layout.activity_delete_account_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeleteAccountVerifyBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is btnBack, btnConfirmVerify, btnSendCode, etMobile, etSmsCode. The first null
    // breaks out with id still set, so a missing etMobile is reported and etSmsCode is never
    // checked.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirmVerify;
      TextView btnConfirmVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmVerify == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      TextView btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.etMobile;
      EditText etMobile = ViewBindings.findChildViewById(rootView, id);
      if (etMobile == null) {
        break missingId;
      }

      id = R.id.etSmsCode;
      EditText etSmsCode = ViewBindings.findChildViewById(rootView, id);
      if (etSmsCode == null) {
        break missingId;
      }

      return new ActivityDeleteAccountVerifyBinding((LinearLayout) rootView, btnBack,
          btnConfirmVerify, btnSendCode, etMobile, etSmsCode);
    }
    // Only reachable by a break; the resource name of id, such as com.syrotro.app:id/etMobile,
    // makes the message identify the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
