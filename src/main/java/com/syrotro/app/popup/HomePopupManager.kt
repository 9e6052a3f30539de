/*
 * Fetches a list of popup items from the server and shows them one at a time as dialogs over a
 * fragment. fetchAndShow loads and parses the list off the main thread, replaces the pending queue
 * and calls showNext. showNext takes the head item and routes it by type to a plain text dialog or
 * an image dialog. Each dialog's dismiss listener clears the showing flag and calls showNext
 * again, so the queue drains in order until it is empty or the fragment is detached. Button taps
 * report the popup id back to the server, and the action button may open a link.
 */
package com.syrotro.app.popup

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.syrotro.app.R
import com.syrotro.app.network.ApiService
import com.syrotro.app.ui.DialogUiHelper
import com.syrotro.app.utils.LegalDocuments
import com.syrotro.app.utils.LogCollector

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

/**
 * 弹窗队列（普通 / 特殊），关闭或取消后弹出下一个。
 */
class HomePopupManager(
    private val fragment: Fragment,
    private val accessToken: String?
) {

    /**
     * Items still to be shown, in server order; showNext removes them from the front.
     */
    private val pending = ArrayDeque<PopupItem>()
    /**
     * True while a dialog from this queue is on screen; showNext refuses to open another until a
     * dismiss listener resets it.
     */
    private var showing = false
    /**
     * The dialog currently on screen, used by dismiss() and by the image loader to tell whether
     * its dialog is still the live one.
     */
    private var currentDialog: Dialog? = null

    /**
     * Runs in the fragment's view lifecycle scope, so the request is cancelled with the view; the
     * network call runs on the IO dispatcher and the result is handled back on the main thread.
     */
    fun fetchAndShow() {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            LogCollector.addLog("HomePopup", "请求 popup/list", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestPopupList(accessToken)
            }
            // The fragment may have been detached while the request was in flight, and
            // requireContext would then throw, so stop here.
            if (!fragment.isAdded) return@launch
            // A negative code or an empty payload counts as failure and leaves any existing queue
            // untouched.
            if (result.code < 0 || result.decryptedData.isEmpty()) {
                LogCollector.addLog(
                    "HomePopup",
                    "popup/list 失败 code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                return@launch
            }
            val items = PopupItem.parseList(result.decryptedData)
            LogCollector.addLog(
                "HomePopup",
                "解析到 ${items.size} 个待展示弹窗",
                LogCollector.LogLevel.INFO
            )
            if (items.isEmpty()) return@launch
            // A new list replaces whatever was still queued; if a dialog is already showing,
            // showNext returns at once and the new items wait for its dismissal.
            pending.clear()
            pending.addAll(items)
            showNext()
        }
    }

    /**
     * Emptying the queue and resetting the flag means no later showNext call opens another item
     * until fetchAndShow runs again.
     */
    fun dismiss() {
        currentDialog?.dismiss()
        currentDialog = null
        pending.clear()
        showing = false
    }

    /**
     * Does nothing while detached, while a dialog is up, or when the queue is empty. Type 1 is the
     * text dialog and type 2 the image dialog; any other type is logged and skipped by recursing
     * to the next item.
     */
    private fun showNext() {
        if (!fragment.isAdded || showing || pending.isEmpty()) return
        val item = pending.removeFirst()
        when (item.type) {
            1 -> showNormalPopup(item)
            2 -> showSpecialPopup(item)
            else -> {
                LogCollector.addLog(
                    "HomePopup",
                    "未知弹窗 type=${item.type}, popupId=${item.popupId}",
                    LogCollector.LogLevel.WARN
                )
                showNext()
            }
        }
    }

    /**
     * A blank title hides the title view, and the confirm label falls back to 确定 when btnText is
     * blank. Both buttons report the popup and dismiss, but only confirm opens jumpUrl.
     */
    private fun showNormalPopup(item: PopupItem) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_confirm_simple, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        if (item.title.isBlank()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = item.title
        }
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = item.content
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        btnCancel.text = "取消"
        val btnConfirm = view.findViewById<TextView>(R.id.btnConfirm)
        btnConfirm.text = item.btnText.ifBlank { "确定" }

        val dialog = Dialog(ctx, R.style.Theme_EncryptionDemo_Dialog)
        // Set before show so that dismiss() and the dismiss listener can recognise this dialog.
        currentDialog = dialog
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        btnCancel.setOnClickListener {
            reportPopupShow(item.popupId)
            dialog.dismiss()
        }
        btnConfirm.setOnClickListener {
            reportPopupShow(item.popupId)
            openJumpUrl(item.jumpUrl)
            dialog.dismiss()
        }
        // Every way of closing, whether a button, back or an outside touch, ends here and advances
        // the queue; the reference is cleared only if it still points to this dialog.
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            showing = false
            showNext()
        }

        // Set before show, so any showNext call from here on returns early until this dialog's
        // listener clears it.
        showing = true
        dialog.show()
        DialogUiHelper.applyCenterDialogWindow(dialog)
    }

    /**
     * Without a popupImage the item is skipped straight to the next one. The action button starts
     * as a text button with a drawable background and is swapped to an image once btnImage loads.
     */
    private fun showSpecialPopup(item: PopupItem) {
        if (item.popupImage.isBlank()) {
            LogCollector.addLog(
                "HomePopup",
                "特殊弹窗 popupId=${item.popupId} 缺少 popupImage，跳过",
                LogCollector.LogLevel.WARN
            )
            showNext()
            return
        }

        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_popup_special, null)
        val ivPopupImage = view.findViewById<ImageView>(R.id.ivPopupImage)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        val btnActionContainer = view.findViewById<View>(R.id.btnActionContainer)
        val btnAction = view.findViewById<TextView>(R.id.btnAction)
        val ivBtnImage = view.findViewById<ImageView>(R.id.ivBtnImage)
        val btnClose = view.findViewById<ImageButton>(R.id.btnClose)

        if (item.title.isBlank()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = item.title
        }
        if (item.content.isBlank()) {
            tvContent.visibility = View.GONE
        } else {
            tvContent.visibility = View.VISIBLE
            tvContent.text = item.content
            val lp = tvContent.layoutParams as? ViewGroup.MarginLayoutParams
            // Content sits 12dp below a visible title, or flush at the top when there is none; for
            // example, density 2.5 gives 30px.
            lp?.topMargin = if (item.title.isBlank()) 0 else (12 * ctx.resources.displayMetrics.density).toInt()
            tvContent.layoutParams = lp
        }
        btnAction.text = item.btnText
        ivBtnImage.visibility = View.GONE
        btnAction.setBackgroundResource(R.drawable.bg_popup_special_action_btn)

        val dialog = Dialog(ctx, R.style.Theme_EncryptionDemo_Dialog)
        currentDialog = dialog
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        btnActionContainer.setOnClickListener {
            reportPopupShow(item.popupId)
            openJumpUrl(item.jumpUrl)
            dialog.dismiss()
        }
        btnClose.setOnClickListener {
            reportPopupShow(item.popupId)
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            showing = false
            showNext()
        }

        showing = true
        dialog.show()
        // Clears the window's default background and stretches it to full width, centred on
        // screen.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(android.view.Gravity.CENTER)
        }

        // Images load after the dialog is already visible; a failed main image shows a toast and
        // dismisses the dialog, which advances the queue through its listener.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val popupBmp = loadBitmap(item.popupImage)
            // After each suspension, the result is dropped if the fragment is gone or this dialog
            // is no longer current, so a late bitmap never lands on a stale view.
            if (!fragment.isAdded || currentDialog !== dialog) return@launch
            if (popupBmp == null) {
                Toast.makeText(ctx, "弹窗图片加载失败", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return@launch
            }
            ivPopupImage.setImageBitmap(popupBmp)

            if (item.btnImage.isNotBlank()) {
                val btnBmp = loadBitmap(item.btnImage)
                if (!fragment.isAdded || currentDialog !== dialog) return@launch
                if (btnBmp != null) {
                    // The button image is scaled to a 46dp height with its aspect ratio kept. At
                    // density 3 stdH is 138, and a 300x100 bitmap gives a width of 138*300/100 =
                    // 414; a zero-height bitmap falls back to a square.
                    val stdH = (46 * ctx.resources.displayMetrics.density).toInt()
                    val stdW = if (btnBmp.height > 0) {
                        (stdH.toFloat() * btnBmp.width / btnBmp.height).toInt().coerceAtLeast(1)
                    } else {
                        stdH
                    }
                    btnActionContainer.layoutParams = btnActionContainer.layoutParams.apply {
                        width = stdW
                        height = stdH
                    }
                    ivBtnImage.visibility = View.VISIBLE
                    ivBtnImage.setImageBitmap(btnBmp)
                    // Removes the text button's background so that only the image shows.
                    btnAction.background = null
                }
            }
        }
    }

    /**
     * Empty or whitespace links do nothing. When the link's host matches that of
     * LegalDocuments.USER_POLICY_URL and the token is not blank, the token is added as a query
     * parameter; otherwise the trimmed url opens unchanged.
     */
    private fun openJumpUrl(url: String) {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return
        // Only the app's own pages get the token; a link to another site opens as given.
        val ownPage = Uri.parse(trimmed).host == Uri.parse(LegalDocuments.USER_POLICY_URL).host
        val tokenParam = if (ownPage) accessToken?.trim().orEmpty() else ""
        val finalUrl = if (tokenParam.isNotEmpty()) {
            Uri.parse(trimmed).buildUpon()
                .appendQueryParameter("token", tokenParam)
                .build()
                .toString()
        } else {
            trimmed
        }
        LogCollector.addLog("HomePopup", "打开 jumpUrl（已拼接token=${tokenParam.isNotEmpty()}）", LogCollector.LogLevel.INFO)
        LegalDocuments.openInBrowser(fragment.requireContext(), finalUrl)
    }

    /**
     * Reports a popup id without waiting; the outcome is only logged and never affects the queue.
     */
    private fun reportPopupShow(popupId: Long) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            LogCollector.addLog("HomePopup", "上报 popup/show popupId=$popupId", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestPopupShow(popupId, accessToken)
            }
            // Either a code of 1 or a result string of success, in any case, counts as accepted.
            if (result.code == 1 || result.result.equals("success", ignoreCase = true)) {
                LogCollector.addLog("HomePopup", "popup/show 成功 popupId=$popupId", LogCollector.LogLevel.SUCCESS)
            } else {
                LogCollector.addLog(
                    "HomePopup",
                    "popup/show 失败 popupId=$popupId, code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
            }
        }
    }

    /**
     * Downloads and decodes an image on the IO dispatcher with 12-second connect and read
     * timeouts. Any exception, a missing body, or bytes that BitmapFactory cannot decode all yield
     * null.
     */
    private suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            val bytes = response.body?.bytes() ?: return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }
}
