/*
 * Holds the two buttons and the text view of the fragment_result layout, under a LinearLayout
 * root. Either inflate method builds the tree and passes its root to bind. bind finds the three
 * ids in order and builds the binding only if all of them exist; otherwise it throws, naming the
 * first one missing.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button clearResultButton;

  @NonNull
  public final Button copyResultButton;

  @NonNull
  public final TextView resultTextView;

  private FragmentResultBinding(@NonNull LinearLayout rootView,
      @NonNull Button clearResultButton, @NonNull Button copyResultButton,
      @NonNull TextView resultTextView) {
    this.rootView = rootView;
    this.clearResultButton = clearResultButton;
    this.copyResultButton = copyResultButton;
    this.resultTextView = resultTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because addView is called on it after
   * inflating.
   */
  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout, not the parent, so bind searches the right
    // tree.
    View root = inflater.inflate(R.layout.fragment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResultBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming that view.
    int id;
    missingId: {
      // If copyResultButton and resultTextView are both missing, id is R.id.copyResultButton at
      // the break, so only that name is reported.
      id = R.id.clearResultButton;
      Button clearResultButton = ViewBindings.findChildViewById(rootView, id);
      if (clearResultButton == null) {
        break missingId;
      }

      id = R.id.copyResultButton;
      Button copyResultButton = ViewBindings.findChildViewById(rootView, id);
      if (copyResultButton == null) {
        break missingId;
      }

      id = R.id.resultTextView;
      TextView resultTextView = ViewBindings.findChildViewById(rootView, id);
      if (resultTextView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException, after all three
      // lookups succeed.
      return new FragmentResultBinding((LinearLayout) rootView, clearResultButton, copyResultButton,
          resultTextView);
    }
    // Turns the first absent id into a name such as "com.syrotro.app:id/resultTextView" for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
