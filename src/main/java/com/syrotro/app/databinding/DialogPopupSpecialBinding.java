/*
 * Wraps the dialog_popup_special layout so callers can use its views through fields instead of
 * repeated id lookups. The inflate overloads build the view tree and pass its root to bind. bind
 * looks up nine views beneath that root and throws on the first one it cannot find; otherwise it
 * passes them all to the private constructor. The root must be a LinearLayout, because bind casts
 * it to one.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class DialogPopupSpecialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAction;

  @NonNull
  public final FrameLayout btnActionContainer;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageView ivBtnImage;

  @NonNull
  public final ImageView ivPopupImage;

  @NonNull
  public final FrameLayout popupImageContainer;

  @NonNull
  public final LinearLayout textOverlay;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTitle;

  private DialogPopupSpecialBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAction,
      @NonNull FrameLayout btnActionContainer, @NonNull ImageButton btnClose,
      @NonNull ImageView ivBtnImage, @NonNull ImageView ivPopupImage,
      @NonNull FrameLayout popupImageContainer, @NonNull LinearLayout textOverlay,
      @NonNull TextView tvContent, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnActionContainer = btnActionContainer;
    this.btnClose = btnClose;
    this.ivBtnImage = ivBtnImage;
    this.ivPopupImage = ivPopupImage;
    this.popupImageContainer = popupImageContainer;
    this.textOverlay = textOverlay;
    this.tvContent = tvContent;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPopupSpecialBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the caller decides where the returned root is placed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPopupSpecialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build LayoutParams for the root, while false keeps the
    // root detached. With true, inflate would return the parent rather than the layout root, and
    // bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.dialog_popup_special, parent, false);
    // If attachToParent is true and parent is null, this call throws a NullPointerException, so a
    // caller that attaches must supply a container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPopupSpecialBinding bind(@NonNull View rootView) {
    int id;
    // A null result from any lookup breaks out past the return, so id still names the view that
    // was not found.
    missingId: {
      id = R.id.btnAction;
      TextView btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnActionContainer;
      FrameLayout btnActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnActionContainer == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ivBtnImage;
      ImageView ivBtnImage = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnImage == null) {
        break missingId;
      }

      id = R.id.ivPopupImage;
      ImageView ivPopupImage = ViewBindings.findChildViewById(rootView, id);
      if (ivPopupImage == null) {
        break missingId;
      }

      id = R.id.popupImageContainer;
      FrameLayout popupImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupImageContainer == null) {
        break missingId;
      }

      id = R.id.textOverlay;
      LinearLayout textOverlay = ViewBindings.findChildViewById(rootView, id);
      if (textOverlay == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException here if the layout's root element is not a LinearLayout.
      return new DialogPopupSpecialBinding((LinearLayout) rootView, btnAction, btnActionContainer,
          btnClose, ivBtnImage, ivPopupImage, popupImageContainer, textOverlay, tvContent, tvTitle);
    }
    // getResourceName gives the "package:type/entry" form of the id. For example, if btnClose is
    // the first absent view, the message names id/btnClose; later absent views are never reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
