/*
 * Asks the user to accept or decline a friend request identified by a record id. The id is passed
 * in through newInstance arguments. Each button echoes the id back with a status (1 for agree, 2
 * for reject) via a fragment result on REQUEST_KEY_CONFIRM_FRIEND, then dismisses.
 */
package com.syrotro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.syrotro.app.R

/**
 * 确认加好友弹窗：取消 / 确认，结果通过 Fragment Result 回传。
 */
class ConfirmFriendDialogFragment : DialogFragment() {

    companion object {
        const val REQUEST_KEY_CONFIRM_FRIEND = "confirm_friend"
        const val KEY_RECORD_ID = "record_id"
        const val KEY_STATUS = "status"
        /** 取消 → 拒绝 */
        const val STATUS_REJECT = 2
        /** 确认 → 同意 */
        const val STATUS_AGREE = 1
        /**
         * Arguments and the result bundle share the same key string "record_id".
         */
        const val ARG_RECORD_ID = KEY_RECORD_ID

        /**
         * Use this factory so that arguments are present; requireArguments below throws if they
         * are missing.
         */
        fun newInstance(recordId: Int): ConfirmFriendDialogFragment {
            return ConfirmFriendDialogFragment().apply {
                // Keeping the id in arguments lets it survive the fragment being recreated.
                arguments = bundleOf(ARG_RECORD_ID to recordId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede dialog creation for the theme and no-title style to take effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_EncryptionDemo_Dialog)
    }

    override fun onStart() {
        super.onStart()
        DialogUiHelper.applyCenterDialogWindow(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_confirm_friend, container, false)

        // The cancel button still posts a result, with STATUS_REJECT; only back or an outside tap
        // closes without one.
        view.findViewById<View>(R.id.btnCancel).setOnClickListener {
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY_CONFIRM_FRIEND,
                bundleOf(
                    KEY_RECORD_ID to requireArguments().getInt(ARG_RECORD_ID),
                    KEY_STATUS to STATUS_REJECT
                )
            )
            dismiss()
        }

        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY_CONFIRM_FRIEND,
                bundleOf(
                    KEY_RECORD_ID to requireArguments().getInt(ARG_RECORD_ID),
                    KEY_STATUS to STATUS_AGREE
                )
            )
            dismiss()
        }

        return view
    }
}
