/*
 * Binds the fragment_contacts layout. inflate creates the tree and bind locates the alphabet index
 * container, the add-friend button and the contacts RecyclerView under the LinearLayout root. Any
 * absent view stops binding with an exception naming it. Otherwise the three views and the root
 * are held as final fields for the fragment code to use.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, so the view with this id must be declared with that class for bind to
   * succeed.
   */
  @NonNull
  public final LinearLayout alphabetIndex;

  @NonNull
  public final ImageButton btnAddFriend;

  @NonNull
  public final RecyclerView rvContacts;

  /**
   * Only bind constructs instances, and only with three non-null views.
   */
  private FragmentContactsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout alphabetIndex, @NonNull ImageButton btnAddFriend,
      @NonNull RecyclerView rvContacts) {
    this.rootView = rootView;
    this.alphabetIndex = alphabetIndex;
    this.btnAddFriend = btnAddFriend;
    this.rvContacts = rvContacts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams; the root stays detached until the check
    // below.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    // If this is true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The labeled block lets each failed lookup jump straight to the error path with id already
      // set.
      id = R.id.alphabetIndex;
      LinearLayout alphabetIndex = ViewBindings.findChildViewById(rootView, id);
      if (alphabetIndex == null) {
        break missingId;
      }

      id = R.id.btnAddFriend;
      ImageButton btnAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriend == null) {
        break missingId;
      }

      id = R.id.rvContacts;
      RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
      if (rvContacts == null) {
        break missingId;
      }

      return new FragmentContactsBinding((LinearLayout) rootView, alphabetIndex, btnAddFriend,
          rvContacts);
    }
    // If btnAddFriend is the first view not found, id is R.id.btnAddFriend and the message ends
    // with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
