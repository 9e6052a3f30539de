/*
 * Binds the dialog_privacy_consent layout. inflate builds the tree, and bind finds the agree
 * button, the reject button and the content text beneath the root, throwing on the first one it
 * cannot find. The resulting object exposes those three views as fields, with the LinearLayout
 * root available through getRoot.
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

public final class DialogPrivacyConsentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAgree;

  @NonNull
  public final TextView btnReject;

  @NonNull
  public final TextView tvPrivacyContent;

  /**
   * Private: bind is the only way to get an instance, and it calls this only when all three
   * lookups have succeeded.
   */
  private DialogPrivacyConsentBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAgree,
      @NonNull TextView btnReject, @NonNull TextView tvPrivacyContent) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnReject = btnReject;
    this.tvPrivacyContent = tvPrivacyContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and then attached by hand, so bind always receives the layout
    // root and not the parent.
    View root = inflater.inflate(R.layout.dialog_privacy_consent, parent, false);
    // With attachToParent true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyConsentBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order btnAgree, btnReject, tvPrivacyContent. If btnReject is the
    // first one absent, id still holds R.id.btnReject when control breaks out, and that name goes
    // into the exception message.
    missingId: {
      id = R.id.btnAgree;
      TextView btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btnReject;
      TextView btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.tvPrivacyContent;
      TextView tvPrivacyContent = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyContent == null) {
        break missingId;
      }

      return new DialogPrivacyConsentBinding((LinearLayout) rootView, btnAgree, btnReject,
          tvPrivacyContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
