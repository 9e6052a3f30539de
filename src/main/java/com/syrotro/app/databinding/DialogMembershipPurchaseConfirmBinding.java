/*
 * Binds the membership purchase confirmation layout, which holds close and confirm views plus
 * agreement, price and title text. inflate builds the tree from
 * R.layout.dialog_membership_purchase_confirm and delegates to bind. bind checks five ids in a
 * fixed order, then casts the root and constructs the binding. Because the fields are final and
 * assigned once, a binding stays tied to the tree it was built from. Building a new tree means
 * making a new binding.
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

public final class DialogMembershipPurchaseConfirmBinding implements ViewBinding {
  /**
   * The constructor receives the root only after bind has cast it, so any other root type fails
   * there and never reaches this field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClosePurchase;

  @NonNull
  public final TextView btnConfirmPurchase;

  @NonNull
  public final TextView tvPurchaseAgreement;

  @NonNull
  public final TextView tvPurchasePrice;

  @NonNull
  public final TextView tvPurchaseTitle;

  private DialogMembershipPurchaseConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnClosePurchase, @NonNull TextView btnConfirmPurchase,
      @NonNull TextView tvPurchaseAgreement, @NonNull TextView tvPurchasePrice,
      @NonNull TextView tvPurchaseTitle) {
    this.rootView = rootView;
    this.btnClosePurchase = btnClosePurchase;
    this.btnConfirmPurchase = btnConfirmPurchase;
    this.tvPurchaseAgreement = tvPurchaseAgreement;
    this.tvPurchasePrice = tvPurchasePrice;
    this.tvPurchaseTitle = tvPurchaseTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMembershipPurchaseConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_ attributes unresolved until the view is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMembershipPurchaseConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be resolved, with attachToRoot false.
    // Attaching, if requested, happens just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_membership_purchase_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMembershipPurchaseConfirmBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // Order matters only for reporting. If tvPurchasePrice and tvPurchaseTitle are both missing,
      // the exception names tvPurchasePrice.
      id = R.id.btnClosePurchase;
      TextView btnClosePurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePurchase == null) {
        break missingId;
      }

      id = R.id.btnConfirmPurchase;
      TextView btnConfirmPurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPurchase == null) {
        break missingId;
      }

      id = R.id.tvPurchaseAgreement;
      TextView tvPurchaseAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvPurchaseAgreement == null) {
        break missingId;
      }

      id = R.id.tvPurchasePrice;
      TextView tvPurchasePrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPurchasePrice == null) {
        break missingId;
      }

      id = R.id.tvPurchaseTitle;
      TextView tvPurchaseTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPurchaseTitle == null) {
        break missingId;
      }

      // Runs only when all five lookups returned a view.
      return new DialogMembershipPurchaseConfirmBinding((LinearLayout) rootView, btnClosePurchase,
          btnConfirmPurchase, tvPurchaseAgreement, tvPurchasePrice, tvPurchaseTitle);
    }
    // getResourceName yields package:type/name, so the message ends with the missing view's name,
    // such as id/tvPurchaseAgreement.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
