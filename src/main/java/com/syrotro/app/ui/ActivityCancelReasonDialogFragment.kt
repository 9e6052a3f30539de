/*
 * Shows four radio reasons for cancelling, defaulting to the first, and reveals a text box only
 * for the "other" option. Confirming sends the reason string through the parent fragment manager
 * under REQUEST_KEY_CANCEL_REASON and KEY_REASON, then dismisses. Closing the dialog any other way
 * sends no result.
 */
package com.syrotro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.syrotro.app.R

/**
 * 取消活动弹窗：选择原因后通过 FragmentResult 回传。
 */
class ActivityCancelReasonDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog exists, which is why it happens in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.Theme_EncryptionDemo_Dialog)
    }

    override fun onStart() {
        super.onStart()
        // Width and background depend on the window, which is available only once the dialog has
        // started.
        DialogUiHelper.applyCenterDialogWindow(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_activity_cancel_reason, container, false)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioReason)
        val etOther = view.findViewById<EditText>(R.id.etReasonOther)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirmCancel)

        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            etOther.visibility = if (checkedId == R.id.radioReasonOther) View.VISIBLE else View.GONE
        }

        // Checking the default after attaching the listener makes the listener run once and hide
        // the text box.
        view.findViewById<RadioButton>(R.id.radioReasonNewPlan).isChecked = true

        btnConfirm.setOnClickListener {
            // If no button were checked, the else branch would give the same text as the default
            // option.
            val reason = when (radioGroup.checkedRadioButtonId) {
                R.id.radioReasonNewPlan -> "有新的安排"
                R.id.radioReasonDontWant -> "不想去了"
                R.id.radioReasonConflict -> "计划冲突"
                // An empty entry after trimming becomes "其它".
                R.id.radioReasonOther -> etOther.text.toString().trim().ifEmpty { "其它" }
                else -> "有新的安排"
            }
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY_CANCEL_REASON,
                bundleOf(KEY_REASON to reason)
            )
            dismiss()
        }

        return view
    }

    companion object {
        const val REQUEST_KEY_CANCEL_REASON = "activity_cancel_reason"
        const val KEY_REASON = "reason"
    }
}
