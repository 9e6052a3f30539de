/*
 * Wraps the view tree of the set-permission layout so callers reach its buttons, rows, spacers,
 * switches and tip text through typed final fields instead of repeated id lookups. Both inflate
 * overloads end in bind. bind looks up each required view by id in a fixed order and calls the
 * private constructor only after all of them are found, so an instance exists only when every
 * listed view was present. The toolbar slot holds a nested binding built from the included toolbar
 * view, not the raw view.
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

public final class ActivitySetPermissionBinding implements ViewBinding {
  /**
   * Set to the view passed to bind, cast to LinearLayout. getRoot returns this same object, which
   * the inflate overloads create from R.layout.activity_set_permission.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDeleteFriend;

  @NonNull
  public final LinearLayout rowBlacklist;

  @NonNull
  public final LinearLayout rowHideMyPosts;

  @NonNull
  public final View spacerBeforeBlacklist;

  @NonNull
  public final View spacerBeforeDelete;

  @NonNull
  public final Switch switchAddToBlacklist;

  @NonNull
  public final Switch switchHideMyPosts;

  @NonNull
  public final Switch switchHideTheirPosts;

  /**
   * Holds whatever LayoutFriendSubpageToolbarBinding.bind returned for the view with id toolbar,
   * not that view itself.
   */
  @NonNull
  public final LayoutFriendSubpageToolbarBinding toolbar;

  @NonNull
  public final TextView tvOfficialTip;

  /**
   * Private, so within this class only bind creates instances. It stores views that bind has
   * already checked for null and does no checks of its own.
   */
  private ActivitySetPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDeleteFriend, @NonNull LinearLayout rowBlacklist,
      @NonNull LinearLayout rowHideMyPosts, @NonNull View spacerBeforeBlacklist,
      @NonNull View spacerBeforeDelete, @NonNull Switch switchAddToBlacklist,
      @NonNull Switch switchHideMyPosts, @NonNull Switch switchHideTheirPosts,
      @NonNull LayoutFriendSubpageToolbarBinding toolbar, @NonNull TextView tvOfficialTip) {
    this.rootView = rootView;
    this.btnDeleteFriend = btnDeleteFriend;
    this.rowBlacklist = rowBlacklist;
    this.rowHideMyPosts = rowHideMyPosts;
    this.spacerBeforeBlacklist = spacerBeforeBlacklist;
    this.spacerBeforeDelete = spacerBeforeDelete;
    this.switchAddToBlacklist = switchAddToBlacklist;
    this.switchHideMyPosts = switchHideMyPosts;
    this.switchHideTheirPosts = switchHideTheirPosts;
    this.toolbar = toolbar;
    this.tvOfficialTip = tvOfficialTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout parameters for the root, but always with
    // attach set to false. Attaching is done by hand below, so the view handed to bind is the
    // inflated root and not the parent.
    View root = inflater.inflate(R.layout.activity_set_permission, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetPermissionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnDeleteFriend;
      // A null result means no view under rootView carries this id. The generic return type is
      // inferred from the variable, so a view of another class with this id fails with
      // ClassCastException instead.
      TextView btnDeleteFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteFriend == null) {
        break missingId;
      }

      // Checks run in field order. If both rowBlacklist and switchHideMyPosts are absent, id still
      // holds R.id.rowBlacklist when the block is left, and that is the name reported.
      id = R.id.rowBlacklist;
      LinearLayout rowBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (rowBlacklist == null) {
        break missingId;
      }

      id = R.id.rowHideMyPosts;
      LinearLayout rowHideMyPosts = ViewBindings.findChildViewById(rootView, id);
      if (rowHideMyPosts == null) {
        break missingId;
      }

      id = R.id.spacerBeforeBlacklist;
      View spacerBeforeBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (spacerBeforeBlacklist == null) {
        break missingId;
      }

      id = R.id.spacerBeforeDelete;
      View spacerBeforeDelete = ViewBindings.findChildViewById(rootView, id);
      if (spacerBeforeDelete == null) {
        break missingId;
      }

      id = R.id.switchAddToBlacklist;
      Switch switchAddToBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (switchAddToBlacklist == null) {
        break missingId;
      }

      id = R.id.switchHideMyPosts;
      Switch switchHideMyPosts = ViewBindings.findChildViewById(rootView, id);
      if (switchHideMyPosts == null) {
        break missingId;
      }

      id = R.id.switchHideTheirPosts;
      Switch switchHideTheirPosts = ViewBindings.findChildViewById(rootView, id);
      if (switchHideTheirPosts == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Built right after the toolbar view is found and before tvOfficialTip is checked, so an
      // exception thrown inside this bind propagates from here first.
      LayoutFriendSubpageToolbarBinding binding_toolbar = LayoutFriendSubpageToolbarBinding.bind(toolbar);

      id = R.id.tvOfficialTip;
      TextView tvOfficialTip = ViewBindings.findChildViewById(rootView, id);
      if (tvOfficialTip == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a LinearLayout. Any other root type fails here
      // with ClassCastException, after all lookups have succeeded.
      return new ActivitySetPermissionBinding((LinearLayout) rootView, btnDeleteFriend, rowBlacklist,
          rowHideMyPosts, spacerBeforeBlacklist, spacerBeforeDelete, switchAddToBlacklist,
          switchHideMyPosts, switchHideTheirPosts, binding_toolbar, tvOfficialTip);
    }
    // Reached only through a break. getResourceName turns the numeric id into a name of the form
    // package:id/name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
