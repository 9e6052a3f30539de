/*
 * Gives typed access to the settings screen's views: two text buttons, six row layouts and the
 * minor-mode switch. Callers get an instance from either inflate overload, or from bind on a view
 * they already have. bind is the only path to the private constructor and checks nine ids in a
 * fixed order, so a returned binding never holds a null field. A missing id stops the lookups at
 * once and becomes a NullPointerException naming that id.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final LinearLayout rowAccountSecurity;

  @NonNull
  public final LinearLayout rowComplaint;

  /**
   * The row and the switch below are separate fields, each found by its own id. Neither is reached
   * through the other.
   */
  @NonNull
  public final LinearLayout rowMinorMode;

  @NonNull
  public final LinearLayout rowPersonalInfo;

  @NonNull
  public final LinearLayout rowPrivacyPolicy;

  @NonNull
  public final LinearLayout rowUserAgreement;

  @NonNull
  public final Switch switchMinorMode;

  /**
   * Private; it only stores views that bind has already resolved and checked.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnLogout, @NonNull LinearLayout rowAccountSecurity,
      @NonNull LinearLayout rowComplaint, @NonNull LinearLayout rowMinorMode,
      @NonNull LinearLayout rowPersonalInfo, @NonNull LinearLayout rowPrivacyPolicy,
      @NonNull LinearLayout rowUserAgreement, @NonNull Switch switchMinorMode) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLogout = btnLogout;
    this.rowAccountSecurity = rowAccountSecurity;
    this.rowComplaint = rowComplaint;
    this.rowMinorMode = rowMinorMode;
    this.rowPersonalInfo = rowPersonalInfo;
    this.rowPrivacyPolicy = rowPrivacyPolicy;
    this.rowUserAgreement = rowUserAgreement;
    this.switchMinorMode = switchMinorMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to calling the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout parameters, while attach stays false. If
    // attachToParent is true, parent must be non-null for the addView call below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // btnBack is declared as a TextView here, while other screens in this package declare
      // btnBack as an ImageButton. The declared type must match this layout's view, or the
      // assignment throws ClassCastException.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.rowAccountSecurity;
      LinearLayout rowAccountSecurity = ViewBindings.findChildViewById(rootView, id);
      if (rowAccountSecurity == null) {
        break missingId;
      }

      id = R.id.rowComplaint;
      LinearLayout rowComplaint = ViewBindings.findChildViewById(rootView, id);
      if (rowComplaint == null) {
        break missingId;
      }

      id = R.id.rowMinorMode;
      LinearLayout rowMinorMode = ViewBindings.findChildViewById(rootView, id);
      if (rowMinorMode == null) {
        break missingId;
      }

      id = R.id.rowPersonalInfo;
      LinearLayout rowPersonalInfo = ViewBindings.findChildViewById(rootView, id);
      if (rowPersonalInfo == null) {
        break missingId;
      }

      id = R.id.rowPrivacyPolicy;
      LinearLayout rowPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.rowUserAgreement;
      LinearLayout rowUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rowUserAgreement == null) {
        break missingId;
      }

      // Last check. If only switchMinorMode is missing, eight lookups have already passed, and id
      // is R.id.switchMinorMode when the block is left.
      id = R.id.switchMinorMode;
      Switch switchMinorMode = ViewBindings.findChildViewById(rootView, id);
      if (switchMinorMode == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. All nine arguments are non-null at this
      // point.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnLogout,
          rowAccountSecurity, rowComplaint, rowMinorMode, rowPersonalInfo, rowPrivacyPolicy,
          rowUserAgreement, switchMinorMode);
    }
    // Reached only through a break. The numeric id is turned into its package:id/name form so the
    // message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
