/*
 * Shows three radio choices for cancelling an activity, with a free-text field that is visible
 * only for the "other" choice. On confirm, the chosen text is posted as a fragment result under
 * REQUEST_KEY_CANCEL_ACTIVITY with key KEY_CANCEL_MSG, and the dialog closes.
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
 * 取消活动确认弹窗。选择 人没凑齐 / 计划有变 / 其他（其他时输入框可编辑），完成后通过 FragmentResult 回传 cancelMsg。
 */
class ActivityCancelDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is created, for the no-title style and theme
        // to apply.
        setStyle(STYLE_NO_TITLE, R.style.Theme_EncryptionDemo_Dialog)
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so sizing is applied here rather than in onCreateView.
        DialogUiHelper.applyCenterDialogWindow(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_activity_cancel, container, false)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioCancelReason)
        val etOther = view.findViewById<EditText>(R.id.etCancelReasonOther)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirmCancelActivity)

        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            etOther.visibility = if (checkedId == R.id.radioReasonOther) View.VISIBLE else View.GONE
        }

        // The listener is attached first, so this default selection also triggers it and hides the
        // text field.
        view.findViewById<RadioButton>(R.id.radioReasonNotEnough).isChecked = true

        btnConfirm.setOnClickListener {
            val cancelMsg = when (radioGroup.checkedRadioButtonId) {
                R.id.radioReasonNotEnough -> "人没凑齐"
                R.id.radioReasonPlanChange -> "计划有变"
                // Blank or whitespace-only input falls back to the literal "其他".
                R.id.radioReasonOther -> etOther.text.toString().trim().ifEmpty { "其他" }
                else -> "人没凑齐"
            }
            // The receiver must listen on the parent fragment manager with this same request key;
            // the result is sent only from this button.
            parentFragmentManager.setFragmentResult(
                REQUEST_KEY_CANCEL_ACTIVITY,
                bundleOf(KEY_CANCEL_MSG to cancelMsg)
            )
            dismiss()
        }

        return view
    }

    companion object {
        const val REQUEST_KEY_CANCEL_ACTIVITY = "activity_cancel"
        const val KEY_CANCEL_MSG = "cancelMsg"
    }
}
