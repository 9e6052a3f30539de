/*
 * Binds the dialog_redeem_bottom_sheet layout, whose twelve child views include two EditText
 * inputs and two LinearLayout cards. Control runs from inflate to bind, which checks the views one
 * at a time and builds the instance only when all are found. Its public final fields then give
 * direct access to the buttons, cards, inputs and summary texts. Nothing is shared between
 * instances, and each call to inflate or bind produces a new binding over its own tree.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogRedeemBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCloseRedeem;

  @NonNull
  public final TextView btnRedeemCustom;

  @NonNull
  public final TextView btnRedeemOneDay;

  @NonNull
  public final TextView btnRedeemOneHour;

  /**
   * The cards are typed LinearLayout, so the layout must declare them with that class or the
   * lookup in bind fails its cast.
   */
  @NonNull
  public final LinearLayout cardOneDay;

  @NonNull
  public final LinearLayout cardOneHour;

  /**
   * findChildViewById is generic, so the assignment in bind casts the found view to EditText. A
   * view carrying this id but of another class would throw ClassCastException there instead of
   * taking the missing-view path.
   */
  @NonNull
  public final EditText etDays;

  @NonNull
  public final EditText etHours;

  @NonNull
  public final TextView tvRedeemSummary;

  @NonNull
  public final TextView tvRedeemableDuration;

  @NonNull
  public final TextView tvStarCountInDialog;

  @NonNull
  public final TextView tvStarRulesLink;

  /**
   * Reached only from bind after all twelve lookups succeed. The argument order here must match
   * the call at the end of bind, since several parameters share a type and a swapped pair would
   * still compile.
   */
  private DialogRedeemBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCloseRedeem, @NonNull TextView btnRedeemCustom,
      @NonNull TextView btnRedeemOneDay, @NonNull TextView btnRedeemOneHour,
      @NonNull LinearLayout cardOneDay, @NonNull LinearLayout cardOneHour,
      @NonNull EditText etDays, @NonNull EditText etHours, @NonNull TextView tvRedeemSummary,
      @NonNull TextView tvRedeemableDuration, @NonNull TextView tvStarCountInDialog,
      @NonNull TextView tvStarRulesLink) {
    this.rootView = rootView;
    this.btnCloseRedeem = btnCloseRedeem;
    this.btnRedeemCustom = btnRedeemCustom;
    this.btnRedeemOneDay = btnRedeemOneDay;
    this.btnRedeemOneHour = btnRedeemOneHour;
    this.cardOneDay = cardOneDay;
    this.cardOneHour = cardOneHour;
    this.etDays = etDays;
    this.etHours = etHours;
    this.tvRedeemSummary = tvRedeemSummary;
    this.tvRedeemableDuration = tvRedeemableDuration;
    this.tvStarCountInDialog = tvStarCountInDialog;
    this.tvStarRulesLink = tvStarRulesLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedeemBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedeemBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the root detached even when a parent is given; the parent only supplies
    // LayoutParams for it.
    View root = inflater.inflate(R.layout.dialog_redeem_bottom_sheet, parent, false);
    // Attaching here rather than inside inflate means bind receives the layout root; parent must
    // be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedeemBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id first and then searches, so a failed search leaves id pointing at
    // exactly the view that was absent.
    missingId: {
      id = R.id.btnCloseRedeem;
      TextView btnCloseRedeem = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseRedeem == null) {
        break missingId;
      }

      id = R.id.btnRedeemCustom;
      TextView btnRedeemCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeemCustom == null) {
        break missingId;
      }

      id = R.id.btnRedeemOneDay;
      TextView btnRedeemOneDay = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeemOneDay == null) {
        break missingId;
      }

      id = R.id.btnRedeemOneHour;
      TextView btnRedeemOneHour = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeemOneHour == null) {
        break missingId;
      }

      id = R.id.cardOneDay;
      LinearLayout cardOneDay = ViewBindings.findChildViewById(rootView, id);
      if (cardOneDay == null) {
        break missingId;
      }

      id = R.id.cardOneHour;
      LinearLayout cardOneHour = ViewBindings.findChildViewById(rootView, id);
      if (cardOneHour == null) {
        break missingId;
      }

      id = R.id.etDays;
      EditText etDays = ViewBindings.findChildViewById(rootView, id);
      if (etDays == null) {
        break missingId;
      }

      id = R.id.etHours;
      EditText etHours = ViewBindings.findChildViewById(rootView, id);
      if (etHours == null) {
        break missingId;
      }

      id = R.id.tvRedeemSummary;
      TextView tvRedeemSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvRedeemSummary == null) {
        break missingId;
      }

      id = R.id.tvRedeemableDuration;
      TextView tvRedeemableDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvRedeemableDuration == null) {
        break missingId;
      }

      id = R.id.tvStarCountInDialog;
      TextView tvStarCountInDialog = ViewBindings.findChildViewById(rootView, id);
      if (tvStarCountInDialog == null) {
        break missingId;
      }

      id = R.id.tvStarRulesLink;
      TextView tvStarRulesLink = ViewBindings.findChildViewById(rootView, id);
      if (tvStarRulesLink == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top element has another class throws
      // ClassCastException here.
      return new DialogRedeemBottomSheetBinding((LinearLayout) rootView, btnCloseRedeem,
          btnRedeemCustom, btnRedeemOneDay, btnRedeemOneHour, cardOneDay, cardOneHour, etDays,
          etHours, tvRedeemSummary, tvRedeemableDuration, tvStarCountInDialog, tvStarRulesLink);
    }
    // If, for example, etDays and etHours were both absent, only etDays would be named, because it
    // is checked first and the block exits at once.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
