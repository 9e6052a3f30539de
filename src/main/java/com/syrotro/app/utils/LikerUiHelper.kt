/*
 * Turns a post's JSON into a list of liker nicknames with optional user ids, then renders that
 * list into a TextView. parseLikers takes the liker array found by likerArrayFrom. It keeps string
 * entries as bare nicknames, and for object entries it gets the name from FriendDisplayName and
 * the id from parseUserId. The two apply functions handle a zero like count or an empty list with
 * plain text; otherwise they hand off to bindClickableLikers. That function gives each nickname
 * its own clickable span, and a tap sends that liker's id to the caller's callback.
 */
package com.syrotro.app.utils

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syrotro.app.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object LikerUiHelper {

    /**
     * userId is null when the entry was a bare string, or when the object's userId is missing or
     * not numeric.
     */
    data class LikerInfo(
        val nickname: String,
        val userId: Int?
    )

    fun parseLikers(obj: JsonObject): List<LikerInfo> {
        /**
         * The count is read from thumbsupSum first, then likeCount, and defaults to 0.
         */
        val thumbsupSum = when {
            obj.get("thumbsupSum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt != null ->
                obj.get("thumbsupSum")!!.asJsonPrimitive.asInt
            obj.get("likeCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt != null ->
                obj.get("likeCount")!!.asJsonPrimitive.asInt
            else -> 0
        }
        /**
         * When no recognised key holds an array, the result is an empty list.
         */
        val arr = likerArrayFrom(obj) ?: return emptyList()
        if (arr.size() == 0 && thumbsupSum > 0) return emptyList()
        val list = mutableListOf<LikerInfo>()
        /**
         * Elements that are neither strings nor objects are dropped, as are entries that yield an
         * empty name, so the list can be shorter than the array.
         */
        for (el in arr) {
            when {
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                    val s = el.asJsonPrimitive.asString
                    if (!s.isNullOrEmpty()) list.add(LikerInfo(s, null))
                }
                el.isJsonObject -> {
                    val u = el.asJsonObject
                    val nick = FriendDisplayName.displayNameFromJson(u)
                    if (nick.isNotEmpty()) list.add(LikerInfo(nick, parseUserId(u)))
                }
            }
        }
        return list
    }

    /**
     * 点赞用户列表：依次尝试 registraStr 等字段；兼容 JSON 内嵌 thumbsup 对象。
     */
    private fun likerArrayFrom(obj: JsonObject): JsonArray? {
        return obj.get("registraStr")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsupUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("likeUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsUpUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsUpList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("likeUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsUpUserVoList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsupList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("praiseUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsup")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("thumbsupUserList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsup")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("userList")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: obj.get("thumbsup")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
    }

    private fun parseUserId(u: JsonObject): Int? {
        // Both numbers and numeric strings are accepted: "42" gives 42, while "abc", null or a
        // nested object gives null.
        val el = u.get("userId") ?: return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString?.toIntOrNull()
            else -> null
        }
    }

    fun applyFeedLikersText(
        textView: TextView,
        likers: List<LikerInfo>,
        likeSum: Int,
        onUserClick: (userId: Int?) -> Unit
    ) {
        // Resetting movementMethod removes link handling left over from an earlier binding of the
        // same TextView.
        if (likeSum <= 0) {
            textView.text = ""
            textView.movementMethod = null
            return
        }
        if (likers.isEmpty()) {
            textView.text = "${likeSum}人"
            textView.movementMethod = null
            return
        }
        // For example, likeSum 12 with 3 named likers shows the three names followed by " 等12人".
        // When likeSum is not above the list size, no tail is added.
        val moreTail = if (likeSum > likers.size) " 等${likeSum}人" else ""
        bindClickableLikers(textView, likers, moreTail, onUserClick)
    }

    fun applyDetailLikersText(
        textView: TextView,
        likers: List<LikerInfo>,
        likeSum: Int,
        onUserClick: (userId: Int?) -> Unit
    ) {
        if (likeSum <= 0) {
            textView.text = ""
            textView.movementMethod = null
            return
        }
        if (likers.isEmpty()) {
            textView.text = "共 $likeSum 人赞了"
            textView.movementMethod = null
            return
        }
        // The detail view shows only the names and adds no count tail, even when likeSum exceeds
        // the number of names.
        bindClickableLikers(textView, likers, "", onUserClick)
    }

    private fun bindClickableLikers(
        textView: TextView,
        likers: List<LikerInfo>,
        suffix: String,
        onUserClick: (userId: Int?) -> Unit
    ) {
        // Both public callers return before reaching this point when likers is empty.
        if (likers.isEmpty()) {
            textView.text = suffix
            textView.movementMethod = null
            return
        }
        val highlight = ContextCompat.getColor(textView.context, R.color.home_nickname_highlight)
        val ssb = SpannableStringBuilder()
        likers.forEachIndexed { index, info ->
            if (index > 0) ssb.append("、")
            // The start offset is taken after the separator, so the span covers only the nickname.
            // For "Al、Bob", Bob's span is 3..6.
            val start = ssb.length
            ssb.append(info.nickname)
            val end = ssb.length
            ssb.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onUserClick(info.userId)
                    }

                    // This replaces the default link styling: the underline is dropped and the
                    // nickname is drawn in the highlight color.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        ds.color = highlight
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The suffix is appended after every span is set, and SPAN_EXCLUSIVE_EXCLUSIVE stops the
        // last span from growing over it, so the suffix cannot be tapped.
        if (suffix.isNotEmpty()) ssb.append(suffix)
        textView.text = ssb
        // ClickableSpan only receives taps when LinkMovementMethod is set. The transparent
        // highlight color hides the tint that would otherwise show on press.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }
}
