/*
 * Gives typed access to the seven child views of the activity_delete_account_agreement layout: two
 * TextViews and five CheckBoxes. The inflate overloads build the tree and call bind, which walks
 * the IDs in a labeled block. On the first absent view it breaks out to throw a
 * NullPointerException; otherwise it constructs the binding through the private constructor.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * 注销协议页面布局
 */
public final class ActivityDeleteAccountAgreementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView; a layout that gives this ID to a view that is not a TextView makes bind
   * fail with ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final CheckBox checkVirtual;

  @NonNull
  public final CheckBox checkAsset;

  @NonNull
  public final CheckBox checkStatus;

  @NonNull
  public final CheckBox checkIrreversible;

  @NonNull
  public final CheckBox checkAgreement;

  @NonNull
  public final TextView btnConfirmDelete;

  /**
   * Parameters are in field order, which differs from the alphabetical order bind uses, so the
   * final call maps each local to its slot by name.
   */
  private ActivityDeleteAccountAgreementBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull CheckBox checkVirtual, @NonNull CheckBox checkAsset,
      @NonNull CheckBox checkStatus, @NonNull CheckBox checkIrreversible,
      @NonNull CheckBox checkAgreement, @NonNull TextView btnConfirmDelete) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.checkVirtual = checkVirtual;
    this.checkAsset = checkAsset;
    this.checkStatus = checkStatus;
    this.checkIrreversible = checkIrreversible;
    this.checkAgreement = checkAgreement;
    this.btnConfirmDelete = btnConfirmDelete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeleteAccountAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeleteAccountAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created unattached; the explicit addView runs only when attachToParent is true and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_delete_account_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeleteAccountAgreementBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id first and breaks out on null, so at most one missing view is
    // reported. With checkAsset and checkVirtual both absent, the message names checkAsset because
    // it is checked earlier.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirmDelete;
      TextView btnConfirmDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmDelete == null) {
        break missingId;
      }

      id = R.id.checkAgreement;
      CheckBox checkAgreement = ViewBindings.findChildViewById(rootView, id);
      if (checkAgreement == null) {
        break missingId;
      }

      id = R.id.checkAsset;
      CheckBox checkAsset = ViewBindings.findChildViewById(rootView, id);
      if (checkAsset == null) {
        break missingId;
      }

      id = R.id.checkIrreversible;
      CheckBox checkIrreversible = ViewBindings.findChildViewById(rootView, id);
      if (checkIrreversible == null) {
        break missingId;
      }

      id = R.id.checkStatus;
      CheckBox checkStatus = ViewBindings.findChildViewById(rootView, id);
      if (checkStatus == null) {
        break missingId;
      }

      id = R.id.checkVirtual;
      CheckBox checkVirtual = ViewBindings.findChildViewById(rootView, id);
      if (checkVirtual == null) {
        break missingId;
      }

      // Runs only when every lookup found its view; the LinearLayout cast fails with
      // ClassCastException if the root has another type.
      return new ActivityDeleteAccountAgreementBinding((LinearLayout) rootView, btnBack,
          checkVirtual, checkAsset, checkStatus, checkIrreversible, checkAgreement,
          btnConfirmDelete);
    }
    // id is the ID whose lookup returned null; getResourceName gives its full name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
