/*
 * Gives typed access to ten child views of the activity_complete_profile layout, whose root is a
 * ScrollView rather than a LinearLayout. Either inflate overload creates the tree and passes it to
 * bind, which finds every child by ID inside a labeled block. The first lookup that returns null
 * breaks out to a shared error path, and only a full set of views reaches the private constructor.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * 完善用户信息页面ViewBinding
 */
public final class ActivityCompleteProfileBinding implements ViewBinding {
  /**
   * Typed as ScrollView, and getRoot returns that type, so callers get the scroll container
   * directly.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivAvatarEdit;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final TextView tvNicknameCount;

  @NonNull
  public final EditText etSignature;

  @NonNull
  public final TextView tvSignatureCount;

  @NonNull
  public final LinearLayout rowRegion;

  @NonNull
  public final TextView tvRegionValue;

  @NonNull
  public final Button btnComplete;

  /**
   * Arguments are in field order; bind collects them in alphabetical ID order and reorders them in
   * the constructor call.
   */
  private ActivityCompleteProfileBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout avatarContainer, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivAvatarEdit, @NonNull EditText etNickname,
      @NonNull TextView tvNicknameCount, @NonNull EditText etSignature,
      @NonNull TextView tvSignatureCount, @NonNull LinearLayout rowRegion,
      @NonNull TextView tvRegionValue, @NonNull Button btnComplete) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.ivAvatar = ivAvatar;
    this.ivAvatarEdit = ivAvatarEdit;
    this.etNickname = etNickname;
    this.tvNicknameCount = tvNicknameCount;
    this.etSignature = etSignature;
    this.tvSignatureCount = tvSignatureCount;
    this.rowRegion = rowRegion;
    this.tvRegionValue = tvRegionValue;
    this.btnComplete = btnComplete;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that adding to parent is an explicit step; attachToParent true with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_complete_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompleteProfileBinding bind(@NonNull View rootView) {
    // Declared outside the block so the error path after it can read the last ID tried.
    int id;
    // The label only marks a block to leave with break. Labels are a different namespace from the
    // String missingId below, so the two names do not clash.
    missingId: {
      id = R.id.avatarContainer;
      // No cast is written because findChildViewById is generic and infers FrameLayout from the
      // variable; a view of another class with this ID would still fail with ClassCastException.
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.etNickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.etSignature;
      EditText etSignature = ViewBindings.findChildViewById(rootView, id);
      if (etSignature == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivAvatarEdit;
      ImageView ivAvatarEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarEdit == null) {
        break missingId;
      }

      id = R.id.rowRegion;
      LinearLayout rowRegion = ViewBindings.findChildViewById(rootView, id);
      if (rowRegion == null) {
        break missingId;
      }

      id = R.id.tvNicknameCount;
      TextView tvNicknameCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNicknameCount == null) {
        break missingId;
      }

      id = R.id.tvRegionValue;
      TextView tvRegionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionValue == null) {
        break missingId;
      }

      id = R.id.tvSignatureCount;
      TextView tvSignatureCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSignatureCount == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeeded; the ScrollView cast throws
      // ClassCastException if bind was given a tree with another root type.
      return new ActivityCompleteProfileBinding((ScrollView) rootView, avatarContainer, ivAvatar,
          ivAvatarEdit, etNickname, tvNicknameCount, etSignature, tvSignatureCount, rowRegion,
          tvRegionValue, btnComplete);
    }
    // Reached only by a break, with id holding the ID that came back null, for example
    // R.id.etSignature when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
