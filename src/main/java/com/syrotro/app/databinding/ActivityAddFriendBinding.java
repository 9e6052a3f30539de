/*
 * Binds the add-friend screen's layout to typed references for its search box, search result area,
 * add form and the user's own id display. inflate creates the view tree from the layout resource,
 * bind checks sixteen children one after another, and only when all exist does the private
 * constructor store them as public final fields. The LinearLayout root is kept private and reached
 * through getRoot. If any view is absent, bind throws an exception that names it rather than
 * returning a binding with empty fields.
 */
package com.syrotro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syrotro.app.R;

public final class ActivityAddFriendBinding implements ViewBinding {
    /**
     * Declared as TextView, and bind casts the found view to this type, so the layout element
     * behind this id must be a TextView or a subclass.
     */
    @NonNull
    public final TextView btnAdd;
    /**
     * Unlike btnAdd, btnSearch and btnSend, this is cast to ImageButton, so changing its element
     * in the layout means changing this type too.
     */
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final ImageButton btnCopy;
    @NonNull
    public final TextView btnSearch;
    @NonNull
    public final TextView btnSend;
    /**
     * Three EditText fields follow; bind requires all three to be present even if a given screen
     * state hides some of them.
     */
    @NonNull
    public final EditText etInvitationCode;
    @NonNull
    public final EditText etRemark;
    @NonNull
    public final EditText etSearch;
    /**
     * Cast to ImageView in bind; any element type in the layout that is not an ImageView fails
     * with a ClassCastException.
     */
    @NonNull
    public final ImageView ivAvatar;
    @NonNull
    public final ImageView ivSearch;
    /**
     * The form and result areas are bound as LinearLayout containers, so callers can toggle or
     * fill each whole group through one reference.
     */
    @NonNull
    public final LinearLayout layoutAddForm;
    @NonNull
    public final LinearLayout layoutSearchResult;
    @NonNull
    public final TextView tvMyRadiusId;
    @NonNull
    public final TextView tvNickname;
    @NonNull
    public final TextView tvRadiusId;
    @NonNull
    public final TextView tvSearchEmpty;
    /**
     * Private and only exposed through getRoot, which returns it typed as LinearLayout rather than
     * View.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Parameter order must match the call at the end of bind; adding a view means updating a
     * field, a parameter, an assignment and that call together.
     */
    private ActivityAddFriendBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd, @NonNull ImageButton btnBack, @NonNull ImageButton btnCopy, @NonNull TextView btnSearch, @NonNull TextView btnSend, @NonNull EditText etInvitationCode, @NonNull EditText etRemark, @NonNull EditText etSearch, @NonNull ImageView ivAvatar, @NonNull ImageView ivSearch, @NonNull LinearLayout layoutAddForm, @NonNull LinearLayout layoutSearchResult, @NonNull TextView tvMyRadiusId, @NonNull TextView tvNickname, @NonNull TextView tvRadiusId, @NonNull TextView tvSearchEmpty) {
        this.rootView = rootView;
        this.btnAdd = btnAdd;
        this.btnBack = btnBack;
        this.btnCopy = btnCopy;
        this.btnSearch = btnSearch;
        this.btnSend = btnSend;
        this.etInvitationCode = etInvitationCode;
        this.etRemark = etRemark;
        this.etSearch = etSearch;
        this.ivAvatar = ivAvatar;
        this.ivSearch = ivSearch;
        this.layoutAddForm = layoutAddForm;
        this.layoutSearchResult = layoutSearchResult;
        this.tvMyRadiusId = tvMyRadiusId;
        this.tvNickname = tvNickname;
        this.tvRadiusId = tvRadiusId;
        this.tvSearchEmpty = tvSearchEmpty;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the same root view on every call; no new view is created.
        return this.rootView;
    }

    @NonNull
    public static ActivityAddFriendBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the returned root is detached and the caller adds getRoot()
        // where it belongs.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAddFriendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The inflater always receives false, so root only supplies layout params; attaching is
        // left to addView, which requires a non-null root whenever attachToRoot is true.
        View view = inflater.inflate(R.layout.activity_add_friend, root, false);
        if (attachToRoot) {
            // Adds the inflated view as the last child of root, after it has been fully built.
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ActivityAddFriendBinding bind(@NonNull View rootView) {
        // The lookups run in alphabetical order of their ids, not screen order, and each
        // overwrites id first; so if etRemark and tvNickname are both missing, the exception names
        // etRemark, because it is checked first.
        int id = R.id.btnAdd;
        TextView btnAdd = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (btnAdd != null) {
            id = R.id.btnBack;
            ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnBack != null) {
                id = R.id.btnCopy;
                ImageButton btnCopy = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (btnCopy != null) {
                    id = R.id.btnSearch;
                    TextView btnSearch = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (btnSearch != null) {
                        id = R.id.btnSend;
                        TextView btnSend = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (btnSend != null) {
                            id = R.id.etInvitationCode;
                            EditText etInvitationCode = (EditText) ViewBindings.findChildViewById(rootView, id);
                            if (etInvitationCode != null) {
                                id = R.id.etRemark;
                                EditText etRemark = (EditText) ViewBindings.findChildViewById(rootView, id);
                                if (etRemark != null) {
                                    id = R.id.etSearch;
                                    EditText etSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
                                    if (etSearch != null) {
                                        id = R.id.ivAvatar;
                                        ImageView ivAvatar = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                        if (ivAvatar != null) {
                                            id = R.id.ivSearch;
                                            ImageView ivSearch = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                            if (ivSearch != null) {
                                                id = R.id.layoutAddForm;
                                                // The two container lookups are checked like every
                                                // other view; a layout that drops either container
                                                // makes bind throw even though the rest is present.
                                                LinearLayout layoutAddForm = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (layoutAddForm != null) {
                                                    id = R.id.layoutSearchResult;
                                                    LinearLayout layoutSearchResult = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (layoutSearchResult != null) {
                                                        id = R.id.tvMyRadiusId;
                                                        TextView tvMyRadiusId = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (tvMyRadiusId != null) {
                                                            id = R.id.tvNickname;
                                                            TextView tvNickname = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (tvNickname != null) {
                                                                id = R.id.tvRadiusId;
                                                                TextView tvRadiusId = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (tvRadiusId != null) {
                                                                    id = R.id.tvSearchEmpty;
                                                                    TextView tvSearchEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvSearchEmpty != null) {
                                                                        // Reached only after all sixteen lookups succeed;
                                                                        // the cast requires the layout's top element to be a
                                                                        // LinearLayout.
                                                                        return new ActivityAddFriendBinding((LinearLayout) rootView, btnAdd, btnBack, btnCopy, btnSearch, btnSend, etInvitationCode, etRemark, etSearch, ivAvatar, ivSearch, layoutAddForm, layoutSearchResult, tvMyRadiusId, tvNickname, tvRadiusId, tvSearchEmpty);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the first id whose lookup returned null, so getResourceName yields that
        // view's full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
