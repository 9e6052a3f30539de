/*
 * Turns the activity_log view tree into one object of typed, final references so callers skip
 * repeated lookups. inflate builds the tree from the layout, optionally attaches it, then hands it
 * to bind. bind looks up ten child views by id in a fixed order and either returns a binding
 * holding the LinearLayout root and all ten, or throws naming the first view it could not find.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

/**
 * Binding for activity_log. passwordContainer and logContentContainer are the two states
 * the screen switches between.
 */
public final class ActivityLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is non-null once an instance exists, because bind throws instead of
   * building a binding with a missing view.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnPasswordCancel;

  @NonNull
  public final Button btnPasswordConfirm;

  @NonNull
  public final Button copyLogButton;

  @NonNull
  public final EditText etLogPassword;

  @NonNull
  public final LinearLayout logContentContainer;

  @NonNull
  public final ScrollView logScrollView;

  @NonNull
  public final TextView logTextView;

  @NonNull
  public final LinearLayout passwordContainer;

  @NonNull
  public final Button scrollToBottomButton;

  /**
   * Private so instances come only from bind, which has already checked each argument for null.
   */
  private ActivityLogBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnPasswordCancel, @NonNull Button btnPasswordConfirm,
      @NonNull Button copyLogButton, @NonNull EditText etLogPassword,
      @NonNull LinearLayout logContentContainer, @NonNull ScrollView logScrollView,
      @NonNull TextView logTextView, @NonNull LinearLayout passwordContainer,
      @NonNull Button scrollToBottomButton) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPasswordCancel = btnPasswordCancel;
    this.btnPasswordConfirm = btnPasswordConfirm;
    this.copyLogButton = copyLogButton;
    this.etLogPassword = etLogPassword;
    this.logContentContainer = logContentContainer;
    this.logScrollView = logScrollView;
    this.logTextView = logTextView;
    this.passwordContainer = passwordContainer;
    this.scrollToBottomButton = scrollToBottomButton;
  }

  /**
   * Returns the root given to bind, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater only uses the parent for layout params.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    // Passing true needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the root is already in parent when the
    // exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block gives every failed lookup one shared error path; success leaves only by
    // the return at its end.
    missingId: {
      // Lookups follow field order, so when several views are missing only the first is reported;
      // if btnBack and logTextView were both absent, the message would name btnBack.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPasswordCancel;
      // The generic result is cast to Button at this assignment, so a view with this id but
      // another type throws ClassCastException.
      Button btnPasswordCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPasswordCancel == null) {
        break missingId;
      }

      id = R.id.btnPasswordConfirm;
      Button btnPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.copyLogButton;
      Button copyLogButton = ViewBindings.findChildViewById(rootView, id);
      if (copyLogButton == null) {
        break missingId;
      }

      id = R.id.etLogPassword;
      EditText etLogPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLogPassword == null) {
        break missingId;
      }

      id = R.id.logContentContainer;
      LinearLayout logContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (logContentContainer == null) {
        break missingId;
      }

      id = R.id.logScrollView;
      ScrollView logScrollView = ViewBindings.findChildViewById(rootView, id);
      if (logScrollView == null) {
        break missingId;
      }

      id = R.id.logTextView;
      TextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      id = R.id.passwordContainer;
      LinearLayout passwordContainer = ViewBindings.findChildViewById(rootView, id);
      if (passwordContainer == null) {
        break missingId;
      }

      // Passing this last check means all ten views were found.
      id = R.id.scrollToBottomButton;
      Button scrollToBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (scrollToBottomButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityLogBinding((LinearLayout) rootView, btnBack, btnPasswordCancel,
          btnPasswordConfirm, copyLogButton, etLogPassword, logContentContainer, logScrollView,
          logTextView, passwordContainer, scrollToBottomButton);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name in the package:type/entry form getResourceName
    // returns, such as one ending in id/scrollToBottomButton.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
