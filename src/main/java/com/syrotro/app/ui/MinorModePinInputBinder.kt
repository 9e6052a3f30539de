package com.syrotro.app.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syrotro.app.R

object MinorModePinInputBinder {

    private const val PIN_LENGTH = 4

    fun bind(root: View, onPasswordChanged: (String) -> Unit): EditText {
        val input = root.findViewById<EditText>(R.id.etPinHidden)
            ?: root.rootView.findViewById(R.id.etPinHidden)
        val dots = listOf<TextView?>(
            root.findViewById<TextView>(R.id.pinDot1) ?: root.rootView.findViewById(R.id.pinDot1),
            root.findViewById<TextView>(R.id.pinDot2) ?: root.rootView.findViewById(R.id.pinDot2),
            root.findViewById<TextView>(R.id.pinDot3) ?: root.rootView.findViewById(R.id.pinDot3),
            root.findViewById<TextView>(R.id.pinDot4) ?: root.rootView.findViewById(R.id.pinDot4),
        )

        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.keyListener = DigitsKeyListener.getInstance("0123456789")
        input.filters = arrayOf(
            InputFilter.LengthFilter(PIN_LENGTH)
        )
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.isLongClickable = false
        input.setTextIsSelectable(false)

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString().orEmpty()
                dots.forEachIndexed { index, dot ->
                    dot?.text = if (index < value.length) "●" else ""
                }
                moveCursorToEnd(input)
                onPasswordChanged(value)
            }
        })

        input.setOnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                val current = input.text?.toString().orEmpty()
                if (current.isNotEmpty()) {
                    input.setText(current.dropLast(1))
                    moveCursorToEnd(input)
                    return@setOnKeyListener true
                }
            }
            false
        }

        val focusInput: () -> Unit = { focusAndShowKeyboard(input) }
        root.setOnClickListener { focusInput() }
        input.setOnClickListener { focusInput() }
        input.post { focusInput() }

        return input
    }

    fun focusAndShowKeyboard(editText: EditText) {
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        moveCursorToEnd(editText)
        (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clear(editText: EditText) {
        editText.setText("")
        moveCursorToEnd(editText)
        focusAndShowKeyboard(editText)
    }

    internal fun moveCursorToEnd(editText: EditText) {
        val length = editText.text?.length ?: 0
        if (length >= 0) {
            editText.setSelection(length)
        }
    }

    fun buildForgotPasswordText(root: TextView) {
        val full = "忘记密码，请联系客服"
        val spannable = SpannableString(full)
        val highlight = ContextCompat.getColor(root.context, R.color.membership_tab_indicator)
        val start = full.indexOf("客服")
        if (start >= 0) {
            spannable.setSpan(
                ForegroundColorSpan(highlight),
                start,
                start + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        root.text = spannable
    }
}
