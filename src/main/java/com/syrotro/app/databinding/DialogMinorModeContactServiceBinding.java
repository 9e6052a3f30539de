/*
 * Exposes the minor-mode contact-service dialog as typed references to close and copy views and an
 * email subject text view. Both inflate overloads go through
 * R.layout.dialog_minor_mode_contact_service and end in bind. bind resolves the three ids in order
 * and throws on the first miss, so a returned binding has every field set.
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

public final class DialogMinorModeContactServiceBinding implements ViewBinding {
  /**
   * Must be the dialog's LinearLayout root. bind enforces this with a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnCopy;

  @NonNull
  public final TextView tvEmailSubject;

  private DialogMinorModeContactServiceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnClose, @NonNull TextView btnCopy, @NonNull TextView tvEmailSubject) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCopy = btnCopy;
    this.tvEmailSubject = tvEmailSubject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMinorModeContactServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // The no-parent overload leaves attaching to the caller and does not apply parent layout
    // params to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMinorModeContactServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent makes addView throw a NullPointerException, so
    // attaching needs a real container.
    View root = inflater.inflate(R.layout.dialog_minor_mode_contact_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMinorModeContactServiceBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // Each lookup searches beneath rootView. If both btnCopy and tvEmailSubject are absent, only
      // btnCopy appears in the error, because checking stops at the first miss.
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.tvEmailSubject;
      TextView tvEmailSubject = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailSubject == null) {
        break missingId;
      }

      // A non-LinearLayout root throws a ClassCastException here, after all three lookups have
      // succeeded.
      return new DialogMinorModeContactServiceBinding((LinearLayout) rootView, btnClose, btnCopy,
          tvEmailSubject);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the id's package:type/name, for example ending in id/tvEmailSubject.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
