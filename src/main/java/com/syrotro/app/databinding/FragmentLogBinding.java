/*
 * Binds the fragment_log layout. bind finds two Buttons, a ScrollView and a TextView beneath the
 * LinearLayout root and fails with an exception naming the first absent one. The resulting object
 * gives direct field access to them. inflate builds the tree and always finishes by calling bind
 * on the layout root.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as Button, so this id must be declared as a Button or a subclass of it in the layout.
   */
  @NonNull
  public final Button copyLogButton;

  @NonNull
  public final ScrollView logScrollView;

  @NonNull
  public final TextView logTextView;

  @NonNull
  public final Button scrollToBottomButton;

  /**
   * Private: instances come only from bind once all four lookups have succeeded.
   */
  private FragmentLogBinding(@NonNull LinearLayout rootView, @NonNull Button copyLogButton,
      @NonNull ScrollView logScrollView, @NonNull TextView logTextView,
      @NonNull Button scrollToBottomButton) {
    this.rootView = rootView;
    this.copyLogButton = copyLogButton;
    this.logScrollView = logScrollView;
    this.logTextView = logTextView;
    this.scrollToBottomButton = scrollToBottomButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container LayoutParams and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept detached here so that bind receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    int id;
    // A null from any of the four lookups breaks out of the block, skipping construction.
    missingId: {
      id = R.id.copyLogButton;
      Button copyLogButton = ViewBindings.findChildViewById(rootView, id);
      if (copyLogButton == null) {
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

      id = R.id.scrollToBottomButton;
      Button scrollToBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (scrollToBottomButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentLogBinding((LinearLayout) rootView, copyLogButton, logScrollView,
          logTextView, scrollToBottomButton);
    }
    // If logTextView is the first view not found, the message carries its resource name; views
    // after it are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
