/*
 * Decides how an account is marked in feed cards and friend screens from its isSysUser code and
 * personality value. isSysUser 2 marks an official account and 3 a liaison; both get the verified
 * badge, and liaisons have their own icon and label. A personality icon is shown only for ordinary
 * accounts with code 0 whose personality normalises to one of D, I, S or C. The parse helpers read
 * these fields from Gson objects and turn missing or malformed values into 0 or null, so their
 * results can go straight into the styling methods.
 */
package com.syrotro.app.utils

import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.syrotro.app.R
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 官方账号 / 星际联络员：角标、人格图标与权限说明统一样式。
 */
object OfficialAccountUi {

    /** 动态卡片：头像底圆 + 名称 + 角标 */
    fun applyFeedAuthorStyle(
        flAvatar: FrameLayout,
        tvNickname: TextView,
        ivOfficialBadge: ImageView,
        isSysUser: Int,
        personality: String? = null
    ) {
        // The badge wins over personality: e.g. isSysUser 3 with personality "D" shows the liaison
        // badge, while isSysUser 1 with "D" shows neither.
        val showBadge = hasVerifiedBadge(isSysUser)
        val showPersonality = if (!showBadge && isSysUser == 0) {
            personalityDrawableRes(personality)
        } else {
            null
        }
        // Converts 2dp to pixels for the current screen density, used as padding inside the
        // official avatar background.
        val horizontalPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            flAvatar.resources.displayMetrics
        ).toInt()

        if (showBadge) {
            flAvatar.setBackgroundResource(R.drawable.bg_home_avatar_official)
            flAvatar.setPadding(
                horizontalPadding,
                horizontalPadding,
                horizontalPadding,
                horizontalPadding
            )
            tvNickname.setTextColor(
                ContextCompat.getColor(tvNickname.context, R.color.friend_official_name)
            )
            ivOfficialBadge.setImageResource(badgeDrawableRes(isSysUser))
            ivOfficialBadge.visibility = View.VISIBLE
        } else if (showPersonality != null) {
            // Each branch resets the background, padding, text colour and badge visibility, so a
            // view styled by an earlier call carries nothing over.
            flAvatar.background = null
            flAvatar.setPadding(0, 0, 0, 0)
            tvNickname.setTextColor(
                ContextCompat.getColor(tvNickname.context, R.color.home_feed_text)
            )
            ivOfficialBadge.setImageResource(showPersonality)
            ivOfficialBadge.visibility = View.VISIBLE
        } else {
            flAvatar.background = null
            flAvatar.setPadding(0, 0, 0, 0)
            tvNickname.setTextColor(
                ContextCompat.getColor(tvNickname.context, R.color.home_feed_text)
            )
            ivOfficialBadge.visibility = View.GONE
        }
    }

    /**
     * Any code other than the liaison code, including 0, yields the official badge, so
     * applyFeedAuthorStyle checks hasVerifiedBadge before calling this.
     */
    fun badgeDrawableRes(isSysUser: Int): Int {
        return if (isLiaison(isSysUser)) {
            R.drawable.ic_liaison_badge
        } else {
            R.drawable.ic_official_badge
        }
    }

    fun personalityDrawableRes(personality: String?): Int? {
        return when (normalizePersonality(personality)) {
            "D" -> R.drawable.ic_personality_d
            "I" -> R.drawable.ic_personality_i
            "S" -> R.drawable.ic_personality_s
            "C" -> R.drawable.ic_personality_c
            else -> null
        }
    }

    fun friendDetailBadgeLabel(isSysUser: Int): String {
        return if (isLiaison(isSysUser)) "星际联络员" else "官方账号"
    }

    /** 权限说明文案 */
    fun permissionTipText(isSysUser: Int): String {
        return if (isLiaison(isSysUser)) {
            "星际联络员不能查看您的动态和组局。"
        } else {
            "官方账号联系人不能查看您的动态和组局"
        }
    }

    fun hasVerifiedBadge(isSysUser: Int): Boolean = isOfficial(isSysUser) || isLiaison(isSysUser)

    fun isOfficial(isSysUser: Int): Boolean = isSysUser == IS_SYS_USER_OFFICIAL

    fun isLiaison(isSysUser: Int): Boolean = isSysUser == IS_SYS_USER_LIAISON

    fun parsePersonality(obj: JsonObject): String? {
        val el = obj.get("personality") ?: return null
        if (!el.isJsonPrimitive) return null
        return normalizePersonality(el.asJsonPrimitive.asString)
    }

    fun parseIsSysUser(obj: JsonObject): Int {
        // The camelCase key is preferred, and the snake_case key is read only when it is absent.
        // Having neither gives 0.
        val el = obj.get("isSysUser") ?: obj.get("is_sys_user") ?: return 0
        return parseIntFlexible(el)
    }

    /**
     * Examples: 2 gives 2, " 3 " gives 3, "abc" gives 0, true gives 1, and null or an object gives
     * 0.
     */
    fun parseIntFlexible(el: JsonElement?): Int {
        if (el == null || !el.isJsonPrimitive) return 0
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString.trim().toIntOrNull() ?: 0
            p.isBoolean -> if (p.asBoolean) 1 else 0
            else -> 0
        }
    }

    /**
     * Trims and upper-cases the input, so " d " becomes "D"; anything outside the four types gives
     * null.
     */
    private fun normalizePersonality(raw: String?): String? {
        val value = raw?.trim()?.uppercase().orEmpty()
        return value.takeIf { it in PERSONALITY_TYPES }
    }

    const val IS_SYS_USER_OFFICIAL = 2
    const val IS_SYS_USER_LIAISON = 3

    private val PERSONALITY_TYPES = setOf("D", "I", "S", "C")
}
