/*
 * Binds the planet join confirmation layout, which has a single confirm view plus a title and a
 * message. The inflate overloads load R.layout.dialog_planet_join_confirm and pass the root to
 * bind. bind resolves the three ids in order, stopping at the first one absent, and constructs the
 * binding only when all three exist. The fields are then final and non-null.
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

public final class DialogPlanetJoinConfirmBinding implements ViewBinding {
  /**
   * The dialog content view returned by getRoot. bind casts to LinearLayout before storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only action view in this layout. There is no separate cancel field, so dismissing has to
   * happen some other way.
   */
  @NonNull
  public final TextView btnConfirmJoin;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogPlanetJoinConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnConfirmJoin, @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirmJoin = btnConfirmJoin;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlanetJoinConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlanetJoinConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it below.
    View root = inflater.inflate(R.layout.dialog_planet_join_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlanetJoinConfirmBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // If btnConfirmJoin and tvTitle are both missing, the exception names btnConfirmJoin, since
      // checking stops at the first miss.
      id = R.id.btnConfirmJoin;
      TextView btnConfirmJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmJoin == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout throws a ClassCastException here.
      return new DialogPlanetJoinConfirmBinding((LinearLayout) rootView, btnConfirmJoin, tvMessage,
          tvTitle);
    }
    // getResourceName gives package:type/name, so the message ends in, for example, id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
