/*
 * Gives the activity_main layout typed, final references to its root LinearLayout and ten child
 * views, so callers reach them without their own id lookups. Both inflate overloads build the tree
 * from R.layout.activity_main and pass its root to bind. The one-argument overload uses no parent
 * and does not attach. bind looks up each child by id and either returns a binding that holds all
 * of them or throws, naming the first id it could not find. Because the constructor is private,
 * every instance has passed those lookups, and its fields never change afterwards.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.syrotro.app.R;

/**
 * Binding for activity_main: the action buttons, the status line, the login info block and
 * the tabbed ViewPager2.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnConfig;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final LinearLayout loginInfoSection;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvLoginInfo;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private, so bind is the only way to get an instance, and bind makes this call only after every
   * lookup has returned a view. The arguments come in the same order as the fields.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnClear,
      @NonNull Button btnConfig, @NonNull Button btnCopy, @NonNull Button btnTest,
      @NonNull LinearLayout loginInfoSection, @NonNull ProgressBar progressBar,
      @NonNull TabLayout tabLayout, @NonNull TextView tvLoginInfo, @NonNull TextView tvStatus,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnConfig = btnConfig;
    this.btnCopy = btnCopy;
    this.btnTest = btnTest;
    this.loginInfoSection = loginInfoSection;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.tvLoginInfo = tvLoginInfo;
    this.tvStatus = tvStatus;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that inflate or bind received, for the whole life of the binding.
    // The LinearLayout return type narrows the View declared by ViewBinding, which a covariant
    // override allows.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater only uses the parent for layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true needs a non-null parent, or addView throws.
    if (attachToParent) {
      // The view is added before bind runs, so if bind then throws, the parent already holds the
      // inflated tree.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block, which skips the constructor call. Control
    // cannot fall out of the block normally, because the block ends in a return.
    missingId: {
      id = R.id.btnClear;
      // Returns null when no view below rootView has this id. The result is cast to Button on
      // assignment, so a view of another class under this id throws ClassCastException before the
      // null check is reached.
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnConfig;
      Button btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.loginInfoSection;
      LinearLayout loginInfoSection = ViewBindings.findChildViewById(rootView, id);
      if (loginInfoSection == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvLoginInfo;
      TextView tvLoginInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginInfo == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, btnClear, btnConfig, btnCopy, btnTest,
          loginInfoSection, progressBar, tabLayout, tvLoginInfo, tvStatus, viewPager);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, even if several are absent. Example: with btnConfig
    // missing, id holds R.id.btnConfig at the break, and getResourceName gives a name of the form
    // package:id/btnConfig, which ends the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
