/*
 * Binds the planet card rules dialog layout: a title, a message, and two action views for buying a
 * membership and dismissing. inflate creates the tree from R.layout.dialog_planet_card_rules and
 * passes its root to bind. bind finds the four views by id in a fixed order and then calls the
 * private constructor. A missing id ends creation with an exception that names it.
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

public final class DialogPlanetCardRulesBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. Callers set this view as the dialog content and reach
   * its children through the public fields.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like btnKnow, this is typed as TextView, so a layout that declares a non-TextView view with
   * this id fails with a ClassCastException in bind.
   */
  @NonNull
  public final TextView btnBuyMember;

  @NonNull
  public final TextView btnKnow;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogPlanetCardRulesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBuyMember, @NonNull TextView btnKnow, @NonNull TextView tvMessage,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBuyMember = btnBuyMember;
    this.btnKnow = btnKnow;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlanetCardRulesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes stay unresolved until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlanetCardRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately, so passing true with a null parent throws a
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.dialog_planet_card_rules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlanetCardRulesBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with that view's id.
    int id;
    missingId: {
      // The check order is buy, know, message, title. A layout missing btnKnow and tvTitle reports
      // btnKnow.
      id = R.id.btnBuyMember;
      TextView btnBuyMember = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyMember == null) {
        break missingId;
      }

      id = R.id.btnKnow;
      TextView btnKnow = ViewBindings.findChildViewById(rootView, id);
      if (btnKnow == null) {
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

      // Reached only when all four views were found. The root cast then requires a LinearLayout.
      return new DialogPlanetCardRulesBinding((LinearLayout) rootView, btnBuyMember, btnKnow,
          tvMessage, tvTitle);
    }
    // The message ends with the missing id's type/name, such as id/tvMessage, taken from
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
