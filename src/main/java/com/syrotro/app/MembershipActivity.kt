/*
 * Runs the membership screen: it loads the user profile and the goods catalog, shows the VIP/SVIP
 * badge, star balance and experience duration, sells normal and super membership plans through
 * WeChat Pay, and redeems stars for experience time. A plan card tap goes through
 * requestPurchaseWithMemberCheck (an extra notice for current members), then
 * showPurchaseConfirmSheet, then startPurchase. startPurchase resolves a goods id from
 * MembershipGoodsCatalog and either requests pre-signing for auto-renew products or places a
 * one-time order. Pay results come back as WeChatPayEvent through the listener set in onCreate,
 * and a successful return calls fetchUserInfo so grade, badge and stars refresh. Shared state (the
 * selected tab, purchaseInProgress, both dialog references, the exchange rules) is only touched on
 * the main thread, because lifecycleScope coroutines move just the network calls to
 * Dispatchers.IO.
 */
package com.syrotro.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityMembershipBinding
import com.syrotro.app.databinding.DialogMembershipPurchaseConfirmBinding
import com.syrotro.app.databinding.DialogRedeemBottomSheetBinding
import com.syrotro.app.network.ApiService
import com.syrotro.app.pay.MembershipGoodsCatalog
import com.syrotro.app.pay.MembershipProduct
import com.syrotro.app.pay.WeChatPayEvent
import com.syrotro.app.pay.WeChatPayManager
import com.syrotro.app.pay.WeChatPayResponseParser
import com.syrotro.app.utils.CurrentUserContext
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.syrotro.app.utils.UserExperienceDurationFormatter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MembershipActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key that SessionTokenResolver is asked for, and under which the token is
         * also forwarded to StarRecordActivity.
         */
        const val EXTRA_ACCESS_TOKEN = "access_token"
        /** 临时：连续包周测试商品（goodsId=9），0.1元/周 */
        private const val SHOW_TEMP_WEEKLY_TEST_GOODS = false
        /**
         * Sent straight to requestPreSigningPurchase by the test card, without any lookup in
         * MembershipGoodsCatalog.
         */
        private const val TEMP_WEEKLY_TEST_GOODS_ID = 9

        /** 是否显示会员购买入口 */
        const val SHOW_MEMBERSHIP_PURCHASE = true
    }

    /**
     * Set in onCreate before any listener or coroutine is created, so every later method can read
     * views through it.
     */
    private lateinit var binding: ActivityMembershipBinding

    /** 0普通用户 1VIP普通会员 2SVIP超级会员，取自用户信息 grade */
    private var currentMemberGrade = 0
    /**
     * Which tab is selected; currentProduct and the price refresh after the catalog loads both
     * read it, so it must be set before either runs.
     */
    private var isNormalMember = true
    /**
     * Set on the main thread before a purchase coroutine starts and cleared in its finally block,
     * so a second confirm tap during the request only shows a toast.
     */
    private var purchaseInProgress = false
    /**
     * The purchase sheet currently shown, if any; a new sheet dismisses it first, so at most one
     * is open.
     */
    private var purchaseConfirmDialog: BottomSheetDialog? = null
    /**
     * Kept so the insufficient-stars prompt and onDestroy can dismiss the redeem sheet from
     * outside showRedeemBottomSheet.
     */
    private var redeemBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Last star count parsed from the user info; the redeem sheet computes from it, and it stays 0
     * until a response supplies a count.
     */
    private var currentStarCount: Int = 0

    /**
     * Stars per day and per hour of redemption; these defaults (10 and 1) stay in force until
     * parseExchangeRulesAndSave reads server values.
     */
    private var exchangeRuleDayAmount = 10
    private var exchangeRuleTimeAmount = 1
    /**
     * Raw expiry text from the last user info; empty when the field is missing, which hides the
     * expiry line.
     */
    private var membershipExpireRaw = ""

    /**
     * Resolved again on every read rather than cached, so each API call uses whatever
     * SessionTokenResolver returns at that moment.
     */
    internal val accessToken: String
        get() = SessionTokenResolver.resolve(this, EXTRA_ACCESS_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMembershipBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pay callbacks may arrive off the main thread, so each event is posted to the UI thread
        // before it touches views or starts fetchUserInfo.
        WeChatPayManager.setEventListener { event ->
            runOnUiThread { handleWeChatPayEvent(event) }
        }

        binding.btnBack.setOnClickListener { finish() }

        // Called before the fetches below, so the tab state and default prices exist when
        // fetchGoodsList finishes and refreshes them.
        setupMembershipPurchaseUi()

        binding.tvStarCount.setOnClickListener {
            val intent = Intent(this, StarRecordActivity::class.java)
            intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            intent.putExtra("star_count", currentStarCount)
            startActivity(intent)
        }

        binding.tvStarRules.setOnClickListener {
            openStarRulesPage()
        }

        binding.btnRedeem.setOnClickListener {
            fetchExchangeRulesThenShowRedeemSheet()
        }

        binding.tvAutoRenewGuide.setOnClickListener {
            showAutoRenewGuideDialog()
        }

        // Both requests run as independent coroutines, and either can finish first; the price
        // refresh after the goods list does not depend on the user info.
        fetchUserInfo()
        fetchGoodsList()
    }

    /**
     * Reuses the generic two-button confirm layout as a one-button notice: cancel is hidden and
     * the single confirm button just dismisses.
     */
    private fun showAutoRenewGuideDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "连续包月关闭指引"
        dialogView.findViewById<TextView>(R.id.tvMessage).text =
            "请在微信钱包-支付设置-自动续费处关闭对应服务即可停止示例会员连续包月订阅。\n如遇问题请联系官方邮箱：\nsupport@vendor.example。"

        val cancelBtn = dialogView.findViewById<TextView>(R.id.btnCancel)
        val confirmBtn = dialogView.findViewById<TextView>(R.id.btnConfirm)

        cancelBtn.visibility = View.GONE

        // Hide the other children of the buttons container
        val confirmBtnParent = confirmBtn.parent as? ViewGroup
        // Hides every other child of the button row (such as a divider) as well, so only the
        // confirm button stays visible there.
        confirmBtnParent?.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child != confirmBtn && child != cancelBtn) {
                    child.visibility = View.GONE
                }
            }
        }
        confirmBtn.text = "知道了"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        confirmBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Returns early when purchasing is switched off, leaving the purchase section as the layout
     * defines it and attaching no card listeners.
     */
    private fun setupMembershipPurchaseUi() {
        if (!SHOW_MEMBERSHIP_PURCHASE) return
        binding.layoutMembershipPurchase.visibility = android.view.View.VISIBLE

        binding.tabNormalMember.setOnClickListener { switchMemberType(true) }
        binding.tabSuperMember.setOnClickListener { switchMemberType(false) }

        binding.cardMonthly.setOnClickListener { requestPurchaseWithMemberCheck(currentProduct(isMonthly = true)) }
        binding.cardMonth.setOnClickListener { requestPurchaseWithMemberCheck(currentProduct()) }
        binding.cardQuarter.setOnClickListener { requestPurchaseWithMemberCheck(currentProduct(isQuarter = true)) }
        binding.cardYear.setOnClickListener { requestPurchaseWithMemberCheck(currentProduct(isYear = true)) }

        setupTempWeeklyTestGoodsUi()

        // Selects the normal tab at start, which also fills the cards with default prices until
        // the catalog arrives.
        switchMemberType(true)
    }

    /**
     * goodsId=9「连续包周」0.1 元测试商品：走预签约，非 placeOrder。
     */
    private fun setupTempWeeklyTestGoodsUi() {
        // With the flag off, the test card is hidden and gets no click listener, so the
        // pre-signing test path cannot be reached.
        if (!SHOW_TEMP_WEEKLY_TEST_GOODS) {
            binding.cardTempPreSigningTest.visibility = View.GONE
            return
        }
        binding.cardTempPreSigningTest.visibility = View.VISIBLE
        binding.cardTempPreSigningTest.setOnClickListener {
            requestPurchaseWithMemberCheck(
                onContinue = { showTempWeeklyTestPurchaseConfirmSheet() }
            )
        }
    }

    /** 临时测试商品专用确认页（0.1元/周，非正式 membership 枚举） */
    private fun showTempWeeklyTestPurchaseConfirmSheet() {
        // Same sheet layout and dismiss handling as showPurchaseConfirmSheet, but the title, the
        // price "0.1 元/周" and the auto-renew agreement links are fixed here instead of coming from
        // a MembershipProduct.
        purchaseConfirmDialog?.dismiss()
        val dialogBinding = DialogMembershipPurchaseConfirmBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        purchaseConfirmDialog = dialog
        dialog.setContentView(dialogBinding.root)

        dialogBinding.tvPurchaseTitle.text =
            "成为付费会员（连续包周·测试）"
        dialogBinding.tvPurchasePrice.text = buildPurchasePriceSpannable("0.1", "元/周")
        bindPurchaseAgreementLinks(dialogBinding.tvPurchaseAgreement, isAutoRenew = true)

        dialogBinding.btnClosePurchase.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnConfirmPurchase.setOnClickListener {
            dialog.dismiss()
            startTempWeeklyTestPurchase()
        }
        // The identity check matters because an older sheet's dismiss callback can arrive after
        // the field already holds a newer sheet; clearing it then would lose that reference.
        dialog.setOnDismissListener {
            if (purchaseConfirmDialog === dialog) purchaseConfirmDialog = null
        }
        dialog.show()
    }

    private fun startTempWeeklyTestPurchase() {
        // Same guards as startPurchase; the flag is set only after both pass, so an early return
        // never leaves it stuck at true.
        if (purchaseInProgress) {
            Toast.makeText(this, "支付处理中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (!WeChatPayManager.isWeChatInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        purchaseInProgress = true
        lifecycleScope.launch {
            try {
                CurrentUserContext.ensureLoaded(accessToken)
                LogCollector.addLog(
                    "Membership",
                    "preSigning 临时测试商品 goodsId=$TEMP_WEEKLY_TEST_GOODS_ID（连续包周）",
                    LogCollector.LogLevel.INFO
                )
                // The request runs on IO; back on the main thread, failure, an unparsable payload,
                // or a failed mini-program launch each end with a toast.
                val result = withContext(Dispatchers.IO) {
                    requestPreSigningPurchase(TEMP_WEEKLY_TEST_GOODS_ID)
                }
                if (!WeChatPayResponseParser.isSuccess(result)) {
                    Toast.makeText(
                        this@MembershipActivity,
                        WeChatPayResponseParser.failureMessage(result),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
                val params = WeChatPayResponseParser.parsePreSigning(result)
                if (params == null) {
                    Toast.makeText(this@MembershipActivity, "预签约参数解析失败", Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (!WeChatPayManager.launchPreSigningMiniProgram(params)) {
                    Toast.makeText(this@MembershipActivity, "跳转签约小程序失败", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on every exit, including the early return@launch branches and exceptions,
                // so later purchases are never blocked.
                purchaseInProgress = false
            }
        }
    }

    /**
     * At most one flag is expected to be true; with none the one-time month product is returned.
     * Example: the super tab and isQuarter=true give SUPER_QUARTER.
     */
    private fun currentProduct(
        isMonthly: Boolean = false,
        isQuarter: Boolean = false,
        isYear: Boolean = false
    ): MembershipProduct = when {
        isNormalMember && isMonthly -> MembershipProduct.NORMAL_MONTHLY
        isNormalMember && isQuarter -> MembershipProduct.NORMAL_QUARTER
        isNormalMember && isYear -> MembershipProduct.NORMAL_YEAR
        isNormalMember -> MembershipProduct.NORMAL_MONTH
        !isNormalMember && isMonthly -> MembershipProduct.SUPER_MONTHLY
        !isNormalMember && isQuarter -> MembershipProduct.SUPER_QUARTER
        !isNormalMember && isYear -> MembershipProduct.SUPER_YEAR
        else -> MembershipProduct.SUPER_MONTH
    }

    /**
     * VIP/SVIP 等有效会员重复开通时，跳转/唤起前增加告知弹窗（签约与一次性下单均适用）。
     */
    private fun requestPurchaseWithMemberCheck(
        product: MembershipProduct? = null,
        onContinue: (() -> Unit)? = null
    ) {
        // proceed is onContinue when it is given, otherwise it opens the confirm sheet for
        // product; with both null a tap does nothing.
        if (!SHOW_MEMBERSHIP_PURCHASE) return
        val proceed: () -> Unit = onContinue ?: { if (product != null) showPurchaseConfirmSheet(product) }
        if (!isActiveVipOrSvip()) {
            proceed()
            return
        }
        // Current VIP/SVIP members must confirm the notice first; cancelling it drops the
        // purchase, and only "继续订阅" runs proceed.
        showActiveMemberRenewTipDialog(proceed)
    }

    /**
     * Both buttons dismiss the dialog; only confirm also calls onContinue, after the dismiss.
     */
    private fun showActiveMemberRenewTipDialog(onContinue: () -> Unit) {
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_simple, null)
        content.findViewById<TextView>(R.id.tvTitle).text = "您已在会员有效期内"
        content.findViewById<TextView>(R.id.tvMessage).text =
            "您当前已在会员有效期内，继续订阅后将增加您的会员有效时长"
        content.findViewById<TextView>(R.id.btnCancel).text = "取消"
        content.findViewById<TextView>(R.id.btnConfirm).text = "继续订阅"

        val dialog = AlertDialog.Builder(this).setView(content).create()
        content.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        content.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            onContinue()
        }
        dialog.show()
    }

    /** grade=1 普通会员(VIP)、grade=2 超级会员(SVIP) 为有效会员 */
    private fun isActiveVipOrSvip(): Boolean =
        currentMemberGrade == 1 || currentMemberGrade == 2

    private fun showPurchaseConfirmSheet(product: MembershipProduct) {
        // Any sheet already open is closed first, so repeated card taps never stack sheets.
        purchaseConfirmDialog?.dismiss()
        val sheetBinding = DialogMembershipPurchaseConfirmBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        purchaseConfirmDialog = dialog
        dialog.setContentView(sheetBinding.root)

        // The title joins the member label and the plan name, for example "成为付费超级会员（年卡）" for a
        // super year product.
        val planLabel = purchasePlanShortName(product)
        val memberLabel = if (product.memberType == 2) {
            "成为付费超级会员"
        } else {
            "成为付费会员"
        }
        sheetBinding.tvPurchaseTitle.text = "$memberLabel（$planLabel）"

        // Quarter and year plans show their total price, other plans a monthly price; the
        // auto-renew flag decides whether the subscription agreement link is added.
        val priceDisplay = resolvePurchasePriceDisplay(product)
        sheetBinding.tvPurchasePrice.text = buildPurchasePriceSpannable(priceDisplay.amount, priceDisplay.unitSuffix)
        bindPurchaseAgreementLinks(sheetBinding.tvPurchaseAgreement, product.isAutoRenew)

        sheetBinding.btnClosePurchase.setOnClickListener { dialog.dismiss() }
        sheetBinding.btnConfirmPurchase.setOnClickListener {
            dialog.dismiss()
            startPurchase(product)
        }
        dialog.setOnDismissListener {
            if (purchaseConfirmDialog === dialog) purchaseConfirmDialog = null
        }
        dialog.show()
    }

    /**
     * Periods 1 to 4 map to fixed short names; any other period falls back to the product's
     * displayName.
     */
    private fun purchasePlanShortName(product: MembershipProduct): String = when (product.period) {
        1 -> "月卡"
        2 -> "季卡"
        3 -> "年卡"
        4 -> "连续包月"
        else -> product.displayName
    }

    /**
     * Amount text plus unit suffix, which buildPurchasePriceSpannable styles separately.
     */
    private data class PurchasePriceDisplay(val amount: String, val unitSuffix: String)

    private fun resolvePurchasePriceDisplay(product: MembershipProduct): PurchasePriceDisplay {
        /**
         * The pair holds the total price first and the per-month price second, the same order
         * updateSubscriptionPrices displays them in; null when the catalog has no entry.
         */
        val pair = MembershipGoodsCatalog.pricePairFor(product)
        return when (product.period) {
            // For period 2 and 3 the total price is shown; without catalog data the defaults
            // depend on memberType 1 or not, and match the card defaults in
            // updateSubscriptionPricesForMemberType.
            2 -> PurchasePriceDisplay(
                amount = pair?.first ?: if (product.memberType == 1) "20.00" else "39.80",
                unitSuffix = "元/季"
            )
            3 -> PurchasePriceDisplay(
                amount = pair?.first ?: if (product.memberType == 1) "68.00" else "128.00",
                unitSuffix = "元/年"
            )
            else -> {
                // Monthly and month plans show the per-month value; a product outside these four
                // with no catalog price shows "0".
                val monthlyYuan = pair?.second ?: when (product) {
                    MembershipProduct.NORMAL_MONTHLY -> "7.80"
                    MembershipProduct.NORMAL_MONTH -> "9.00"
                    MembershipProduct.SUPER_MONTHLY -> "15.00"
                    MembershipProduct.SUPER_MONTH -> "18.00"
                    else -> "0"
                }
                PurchasePriceDisplay(monthlyYuan, "元/月")
            }
        }
    }

    private fun buildPurchasePriceSpannable(amountYuan: String, unitSuffix: String): SpannableString {
        // Trailing zeros and then a trailing dot are trimmed: "7.80" becomes "7.8" and "9.00"
        // becomes "9". "0" trims to empty and falls back to "0".
        val amount = amountYuan.trimEnd('0').trimEnd('.').ifEmpty { amountYuan }
        val fullText = "$amount$unitSuffix"
        val sp = SpannableString(fullText)
        // The amount is set in 32dp bold and the suffix in 16dp. Example: "7.8元/月" gets 32dp on
        // 0..3 and 16dp on 3..6.
        sp.setSpan(
            AbsoluteSizeSpan(32, true),
            0,
            amount.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sp.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            amount.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sp.setSpan(
            AbsoluteSizeSpan(16, true),
            amount.length,
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return sp
    }

    /**
     * The text names one agreement, or two for auto-renew products; each name becomes a tappable
     * span in the link color.
     */
    private fun bindPurchaseAgreementLinks(textView: TextView, isAutoRenew: Boolean) {
        val fullText = if (isAutoRenew) {
            "开通前请阅读《会员协议》及《会员订阅协议》"
        } else {
            "开通前请阅读《会员协议》"
        }
        val spannable = SpannableString(fullText)
        val linkColor = getColor(R.color.login_link)
        // The span is found by searching fullText, so the segment must match the wording above
        // exactly or that link is silently skipped.
        addAgreementLink(fullText, spannable, this, linkColor, "《会员协议》", "https://vendor.example/docs/membershipPolicy.html")
        if (isAutoRenew) {
            addAgreementLink(fullText, spannable, this, linkColor, "《会员订阅协议》", "https://vendor.example/docs/subscribe1.html")
        }
        textView.text = spannable
        // ClickableSpan receives taps only with LinkMovementMethod set; the transparent highlight
        // removes the colored flash when a link is pressed.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = android.graphics.Color.TRANSPARENT
    }

    private fun addAgreementLink(
        fullText: String,
        spannable: SpannableString,
        activity: Context,
        linkColor: Int,
        segment: String,
        url: String
    ) {
        // Only the first occurrence of segment is linked; a missing segment leaves the text plain.
        val start = fullText.indexOf(segment)
        if (start < 0) return
        val end = start + segment.length
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }

                // The link keeps linkColor and drops the default underline; the click opens the
                // URL with an ACTION_VIEW intent.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = linkColor
                    ds.isUnderlineText = false
                }
            },
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 自动续费商品走预签约小程序；其余走 placeOrder 调起微信支付。
     */
    private fun startPurchase(product: MembershipProduct) {
        // Checks run in order: feature flag, an order already in progress, then WeChat installed.
        // The in-progress flag is set only after all pass.
        if (!SHOW_MEMBERSHIP_PURCHASE) return
        if (purchaseInProgress) {
            Toast.makeText(this, "支付处理中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (!WeChatPayManager.isWeChatInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        purchaseInProgress = true
        lifecycleScope.launch {
            try {
                // A null goods id (catalog failed or product missing) has already shown a toast;
                // return@launch still reaches finally, which clears the flag.
                val goodsId = resolveGoodsId(product) ?: return@launch
                CurrentUserContext.ensureLoaded(accessToken)
                // Auto-renew products go through pre-signing in the WeChat mini program; all
                // others place an order and open WeChat app pay.
                if (product.isAutoRenew) {
                    handlePreSigningPurchase(product, goodsId)
                } else {
                    handlePlaceOrderPurchase(product, goodsId)
                }
            } finally {
                purchaseInProgress = false
            }
        }
    }

    /**
     * Loads the catalog on demand if fetchGoodsList has not filled it yet, then looks up the
     * product. Toasts are posted on Main so failures are visible whichever context the caller is
     * in.
     */
    private suspend fun resolveGoodsId(product: MembershipProduct): Int? {
        if (!MembershipGoodsCatalog.isLoaded) {
            val loaded = withContext(Dispatchers.IO) {
                val result = ApiService.requestGoodsList(accessToken)
                // Codes 1 and 0 both count as success here and in fetchGoodsList; any other code,
                // or a loadFromResult that returns false, leaves the catalog unloaded.
                if (result.code == 1 || result.code == 0) {
                    MembershipGoodsCatalog.loadFromResult(result)
                } else {
                    false
                }
            }
            if (!loaded) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MembershipActivity, "商品列表加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
                return null
            }
        }
        // A null id means the loaded catalog has no entry for this product; the null is returned
        // after the toast.
        val goodsId = MembershipGoodsCatalog.goodsIdFor(product)
        if (goodsId == null) {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MembershipActivity, "未找到商品：${product.displayName}", Toast.LENGTH_SHORT).show()
            }
        }
        return goodsId
    }

    /**
     * The request runs on IO; the result is then checked for success, parsed into pre-signing
     * params, and passed to the mini-program launcher. Each failure is logged and shown as a
     * toast.
     */
    private suspend fun handlePreSigningPurchase(product: MembershipProduct, goodsId: Int) {
        LogCollector.addLog(
            "Membership",
            "preSigning 准备请求 goodsId=$goodsId(${product.displayName})",
            LogCollector.LogLevel.INFO
        )
        val result = withContext(Dispatchers.IO) {
            requestPreSigningPurchase(goodsId)
        }
        // The failure log records code, message and requestId, and the toast text comes from
        // WeChatPayResponseParser.
        if (!WeChatPayResponseParser.isSuccess(result)) {
            LogCollector.addLog(
                "Membership",
                "preSigning 失败 code=${result.code}, message=${result.message}, requestId=${result.requestId}",
                LogCollector.LogLevel.WARN
            )
            Toast.makeText(
                this,
                WeChatPayResponseParser.failureMessage(result),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A null parse result means the response succeeded but its decrypted payload did not yield
        // usable params; the raw payload is logged.
        val params = WeChatPayResponseParser.parsePreSigning(result)
        if (params == null) {
            Toast.makeText(this, "预签约参数解析失败", Toast.LENGTH_LONG).show()
            LogCollector.addLog(
                "Membership",
                "preSigning 解析失败: ${result.decryptedData}",
                LogCollector.LogLevel.ERROR
            )
            return
        }
        // Launching the mini program only hands control to WeChat; the outcome arrives later as a
        // MiniProgramReturned event.
        if (!WeChatPayManager.launchPreSigningMiniProgram(params)) {
            Toast.makeText(this, "跳转签约小程序失败", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun handlePlaceOrderPurchase(product: MembershipProduct, goodsId: Int) {
        handlePlaceOrderByGoodsId(goodsId, logLabel = product.displayName)
    }

    /**
     * Same flow as pre-signing, but it parses app-pay params and adds a check on the sign before
     * launching.
     */
    private suspend fun handlePlaceOrderByGoodsId(goodsId: Int, logLabel: String) {
        LogCollector.addLog(
            "Membership",
            "placeOrder 准备请求 goodsId=$goodsId($logLabel)",
            LogCollector.LogLevel.INFO
        )
        val result = withContext(Dispatchers.IO) {
            requestPlaceOrderByGoodsId(goodsId)
        }
        if (!WeChatPayResponseParser.isSuccess(result)) {
            LogCollector.addLog(
                "Membership",
                "placeOrder 失败 code=${result.code}, message=${result.message}, requestId=${result.requestId}",
                LogCollector.LogLevel.WARN
            )
            Toast.makeText(
                this,
                WeChatPayResponseParser.failureMessage(result),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val params = WeChatPayResponseParser.parsePlaceOrder(result)
        if (params == null) {
            Toast.makeText(this, "下单参数解析失败", Toast.LENGTH_LONG).show()
            LogCollector.addLog(
                "Membership",
                "placeOrder 解析失败: ${result.decryptedData}",
                LogCollector.LogLevel.ERROR
            )
            return
        }
        // A blank sign stops the flow before launchAppPay; only the prepayId is logged.
        if (params.sign.isBlank()) {
            Toast.makeText(
                this,
                "服务端未返回 sign，无法调起微信支付，请让后端在 placeOrder 响应中补充调起参数",
                Toast.LENGTH_LONG
            ).show()
            LogCollector.addLog(
                "Membership",
                "placeOrder 缺少 sign，当前仅 prepayId=${params.prepayId}",
                LogCollector.LogLevel.ERROR
            )
            return
        }
        // On success the result comes back later as a PayFinished event, handled in
        // handleWeChatPayEvent.
        if (!WeChatPayManager.launchAppPay(params)) {
                Toast.makeText(this, "调起微信支付失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both event types treat errCode 0 as success and refetch the user info to pick up the new
     * grade and expiry; other codes show the code plus errStr when present.
     */
    private fun handleWeChatPayEvent(event: WeChatPayEvent) {
        when (event) {
            is WeChatPayEvent.MiniProgramReturned -> {
                if (event.errCode == 0) {
                    Toast.makeText(this, "签约流程已返回，请稍候确认状态", Toast.LENGTH_SHORT).show()
                    fetchUserInfo()
                } else {
                    Toast.makeText(
                        this,
                        "签约未完成(${event.errCode})${event.errStr?.let { ": $it" } ?: ""}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            is WeChatPayEvent.PayFinished -> {
                // Code -2 gets a dedicated message with no code in it; every other nonzero code
                // falls to the generic failure toast.
                when (event.errCode) {
                    0 -> {
                        Toast.makeText(this, "支付完成，正在确认订单…", Toast.LENGTH_SHORT).show()
                        fetchUserInfo()
                    }
                    -2 -> {
                        Toast.makeText(
                            this,
                            "支付未完成（若微信提示验证签名失败，请让后端核对 paySign 与 package 参数）",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> {
                        Toast.makeText(
                            this,
                            "支付失败(${event.errCode})${event.errStr?.let { ": $it" } ?: ""}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Both tabs keep the same text color; only bold weight and the indicator visibility mark the
     * selected one, and the benefit texts switch with the tab.
     */
    private fun switchMemberType(isNormal: Boolean) {
        isNormalMember = isNormal
        val primary = getColor(R.color.login_text_primary)

        if (isNormal) {
            binding.tabNormalMember.setTextColor(primary)
            binding.tabNormalMember.setTypeface(null, Typeface.BOLD)
            binding.tabSuperMember.setTextColor(primary)
            binding.tabSuperMember.setTypeface(null, Typeface.NORMAL)
            binding.indicatorNormal.visibility = android.view.View.VISIBLE
            binding.indicatorSuper.visibility = android.view.View.INVISIBLE

            binding.tvBenefitsTitle.text = "会员权益"
            binding.tvBenefit1.text = "· 好友容量上限升级为50人"
            binding.tvBenefit2.text = "· 每月赠送10天体验卡"
            // Price refresh is part of every tab switch, so the cards always show the selected
            // member type's prices.
            updateSubscriptionPricesForMemberType(true)
        } else {
            binding.tabNormalMember.setTextColor(primary)
            binding.tabNormalMember.setTypeface(null, Typeface.NORMAL)
            binding.tabSuperMember.setTextColor(primary)
            binding.tabSuperMember.setTypeface(null, Typeface.BOLD)
            binding.indicatorNormal.visibility = android.view.View.INVISIBLE
            binding.indicatorSuper.visibility = android.view.View.VISIBLE

            binding.tvBenefitsTitle.text = "超级会员权益"
            binding.tvBenefit1.text = "· 好友容量上限升级为100人"
            binding.tvBenefit2.text = "· 每月赠送20天体验卡"
            updateSubscriptionPricesForMemberType(false)
        }
    }

    /** 按会员类型刷新价格；商品目录未加载或价格不全时用默认价 */
    private fun updateSubscriptionPricesForMemberType(isNormal: Boolean) {
        // Catalog prices are used only when all four products have a pair; if any one is missing,
        // all four cards use the defaults, so catalog and default prices never mix.
        if (MembershipGoodsCatalog.isLoaded) {
            val monthly = MembershipGoodsCatalog.pricePairFor(
                if (isNormal) MembershipProduct.NORMAL_MONTHLY else MembershipProduct.SUPER_MONTHLY
            )
            val month = MembershipGoodsCatalog.pricePairFor(
                if (isNormal) MembershipProduct.NORMAL_MONTH else MembershipProduct.SUPER_MONTH
            )
            val quarter = MembershipGoodsCatalog.pricePairFor(
                if (isNormal) MembershipProduct.NORMAL_QUARTER else MembershipProduct.SUPER_QUARTER
            )
            val year = MembershipGoodsCatalog.pricePairFor(
                if (isNormal) MembershipProduct.NORMAL_YEAR else MembershipProduct.SUPER_YEAR
            )
            if (monthly != null && month != null && quarter != null && year != null) {
                updateSubscriptionPrices(monthly, month, quarter, year)
                return
            }
        }
        // Defaults are total to per-month pairs; for example "20.00" to "6.67" shows 20.00 with
        // "（6.67元/月）".
        if (isNormal) {
            updateSubscriptionPrices(
                "7.80" to "7.80",
                "9.00" to "9.00",
                "20.00" to "6.67",
                "68.00" to "5.67"
            )
        } else {
            updateSubscriptionPrices(
                "15.00" to "15.00",
                "18.00" to "18.00",
                "39.80" to "13.27",
                "128.00" to "10.67"
            )
        }
    }

    /**
     * The first value of each pair goes in the price label and the second in the per-month suffix.
     */
    private fun updateSubscriptionPrices(
        monthly: Pair<String, String>,
        month: Pair<String, String>,
        quarter: Pair<String, String>,
        year: Pair<String, String>
    ) {
        binding.tvPriceMonthly.text = monthly.first
        binding.tvPriceSuffixMonthly.text = "（${monthly.second}元/月）"

        binding.tvPriceMonth.text = month.first
        binding.tvPriceSuffixMonth.text = "（${month.second}元/月）"

        binding.tvPriceQuarter.text = quarter.first
        binding.tvPriceSuffixQuarter.text = "（${quarter.second}元/月）"

        binding.tvPriceYear.text = year.first
        binding.tvPriceSuffixYear.text = "（${year.second}元/月）"
    }

    /**
     * Internal so other code in the module can trigger a refresh; pay results and star exchanges
     * call it here.
     */
    internal fun fetchUserInfo() {
        lifecycleScope.launch {
            LogCollector.addLog("Membership", "开始获取用户信息", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                requestUserInfo()
            }
            // Success requires a non-negative code and a non-empty decrypted payload; otherwise
            // only a warning is logged and the screen keeps its current values.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                LogCollector.addLog("Membership", "getUserInfo 返回成功", LogCollector.LogLevel.SUCCESS)
                parseAndFillUserInfo(result.decryptedData)
            } else {
                LogCollector.addLog("Membership", "getUserInfo 未成功: code=${result.code}", LogCollector.LogLevel.WARN)
            }
        }
    }

    /**
     * Disabled along with purchasing; on failure the cards keep their default prices, and
     * startPurchase will try to load the catalog again.
     */
    private fun fetchGoodsList() {
        if (!SHOW_MEMBERSHIP_PURCHASE) return
        lifecycleScope.launch {
            LogCollector.addLog("Membership", "开始获取商品列表", LogCollector.LogLevel.INFO)
            val result = withContext(Dispatchers.IO) {
                ApiService.requestGoodsList(accessToken)
            }
            // loadFromResult is reached only for codes 1 and 0 because of short-circuit
            // evaluation.
            if ((result.code != 1 && result.code != 0) || !MembershipGoodsCatalog.loadFromResult(result)) {
                LogCollector.addLog(
                    "Membership",
                    "goods/list 未成功: code=${result.code}, message=${result.message}",
                    LogCollector.LogLevel.WARN
                )
                return@launch
            }
            // Re-renders with the tab selected at the moment the response arrives, not at the
            // moment the request was sent.
            updateSubscriptionPricesForMemberType(isNormalMember)
        }
    }

    private fun openStarRulesPage() {
        startActivity(Intent(this, StarRulesActivity::class.java))
    }

    /** 星星不足：提示所需星数，可由对话框内「查看积星规则」进入积星页 */
    private fun showInsufficientStarsPrompt(requiredStars: Int) {
        // Confirming closes the redeem sheet before the rules page opens; "知道了" only closes this
        // prompt.
        val activity = this
        AlertDialog.Builder(this)
            .setMessage("星星不足，需要${requiredStars}颗星")
            .setPositiveButton("查看积星规则") { _, _ ->
                redeemBottomSheetDialog?.dismiss()
                activity.openStarRulesPage()
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    /** 先拉取兑换规则再弹出兑换底部弹窗，未成功则沿用当前规则 */
    private fun fetchExchangeRulesThenShowRedeemSheet() {
        // The sheet is shown whether or not the rules request succeeds; on failure it uses the
        // previous or default rule values.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestExchangeRules(accessToken)
            }
            // Same success test as fetchUserInfo: a non-negative code and a non-empty payload.
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                parseExchangeRulesAndSave(result.decryptedData)
            }
            withContext(Dispatchers.Main) {
                showRedeemBottomSheet()
            }
        }
    }

    /**
     * Reads dayAmount and timeAmount from "data" when it is an object, otherwise from the root. A
     * field that is missing or not a primitive leaves its value unchanged.
     */
    private fun parseExchangeRulesAndSave(decryptedJson: String) {
        try {
            val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            val data = if (root.has("data") && root.get("data").isJsonObject) {
                root.getAsJsonObject("data")
            } else root
            // A parse error is swallowed, but a dayAmount already assigned before the error stays
            // assigned.
            data.get("dayAmount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.let { exchangeRuleDayAmount = it }
            data.get("timeAmount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt?.let { exchangeRuleTimeAmount = it }
        } catch (_: Exception) {
            // keep current values
        }
    }

    /**
     * Reads from "data" when it is an object, otherwise from the root. Each field is applied only
     * if present, and any exception stops the rest of the parse and is logged.
     */
    private fun parseAndFillUserInfo(decryptedJson: String) {
        try {
            val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            val data = if (root.has("data") && root.get("data").isJsonObject) {
                root.getAsJsonObject("data")
            } else root

            data.get("nickname")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.let { binding.tvNickname.text = it }
            // profilePicture takes priority over avatar; with neither, the current avatar image is
            // kept.
            val avatar = data.get("profilePicture")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                ?: data.get("avatar")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
            avatar?.let { loadAvatar(it) }

            // grade accepts a number or a numeric string; missing or unparsable values give 0,
            // which hides the badge and skips the active-member notice.
            val grade = data.get("grade")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isNumber -> p.asInt
                    p.isString -> p.asString.toIntOrNull() ?: 0
                    else -> 0
                }
            } ?: 0
            currentMemberGrade = grade
            // The field name is matched exactly as written; its absence yields an empty string.
            membershipExpireRaw = data.get("membershipExpiraDate")?.takeIf { it.isJsonPrimitive }
                ?.asJsonPrimitive?.asString?.trim().orEmpty()
            // Parsed the same way as grade, but only written to the log.
            val renewStatus = data.get("renewStatus")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
                when {
                    p.isNumber -> p.asInt
                    p.isString -> p.asString.toIntOrNull() ?: 0
                    else -> 0
                }
            } ?: 0
            // The badge is refreshed on every successful user info, so a grade dropping to 0 hides
            // it again.
            applyMembershipBadge(grade, membershipExpireRaw)
            LogCollector.addLog(
                "Membership",
                "会员信息 grade=$grade, renewStatus=$renewStatus, expire=$membershipExpireRaw",
                LogCollector.LogLevel.INFO
            )

            // Keys are tried in turn and the first that yields a value wins; when none does, the
            // displayed count and currentStarCount stay unchanged and the available keys are
            // logged.
            val star = data.get("starCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                ?: data.get("stars")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                ?: data.get("star")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                ?: data.get("starNumber")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt
                ?: data.get("starCount")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
                ?: data.get("stars")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.toIntOrNull()
            if (star != null) {
                currentStarCount = star
                binding.tvStarCount.text = star.toString()
                LogCollector.addLog("Membership", "解析到星星数量: $star", LogCollector.LogLevel.INFO)
            } else {
                LogCollector.addLog("Membership", "未找到星星数量字段，键: ${data.keySet()}", LogCollector.LogLevel.WARN)
            }

            // Formatting of the experience duration is left to UserExperienceDurationFormatter; a
            // null result leaves tvDuration as it was.
            val durationStr = UserExperienceDurationFormatter.formatFromUserInfoRoot(data)
            if (durationStr != null) {
                applyDurationStyle(durationStr)
                LogCollector.addLog("Membership", "解析到体验时长: $durationStr", LogCollector.LogLevel.INFO)
            } else {
                LogCollector.addLog("Membership", "未找到体验时长字段，键: ${data.keySet()}", LogCollector.LogLevel.WARN)
            }
        } catch (e: Exception) {
            // Any parse exception only logs and prints; the fields applied before it stay applied.
            LogCollector.addLog("Membership", "解析用户信息异常: ${e.message}", LogCollector.LogLevel.ERROR)
            e.printStackTrace()
        }
    }

    /** 会员角标：VIP / SVIP（grade：1=普通会员 VIP，2=超级会员 SVIP），有效期用 membershipExpiraDate 格式化 */
    private fun applyMembershipBadge(grade: Int, expireRaw: String) {
        val isVipOrSvip = (grade == 1 || grade == 2)
        if (!isVipOrSvip) {
            binding.tvVipBadge.visibility = android.view.View.GONE
            binding.tvMembershipExpire.visibility = android.view.View.GONE
            return
        }
        binding.tvVipBadge.visibility = android.view.View.VISIBLE
        // grade=2 超级会员 → SVIP，grade=1 普通会员 → VIP
        if (grade == 2) {
            binding.tvVipBadge.text = "SVIP"
            binding.tvVipBadge.setBackgroundResource(R.drawable.bg_membership_svip_badge)
        } else {
            binding.tvVipBadge.text = "VIP"
            binding.tvVipBadge.setBackgroundResource(R.drawable.bg_membership_vip_badge)
        }
        // Badge text and background follow grade 2 or 1. The expiry line appears only when
        // formatMembershipExpireText returns non-empty text, shown as "<text> 到期".
        val expireText = formatMembershipExpireText(expireRaw)
        if (!expireText.isNullOrEmpty()) {
            binding.tvMembershipExpire.visibility = android.view.View.VISIBLE
            binding.tvMembershipExpire.text = "$expireText 到期"
        } else {
            binding.tvMembershipExpire.visibility = android.view.View.GONE
        }
    }

    /**
     * Normalizes an ISO-like timestamp: the 'T' becomes a space and anything from the first '.' on
     * is dropped, so fractional seconds disappear.
     */
    private fun formatMembershipExpireText(raw: String): String? {
        if (raw.isBlank()) return null
        // The dash checks at index 4 and 7 detect a year-month-day prefix; such text is cut to 16
        // characters, that is date plus hour and minute, dropping seconds.
        val s = raw.trim().replace('T', ' ').substringBefore('.').trim()
        // 形如 yyyy-MM-dd HH:mm... 时截取到分钟
        if (s.length >= 16 && s[4] == '-' && s[7] == '-') {
            return s.take(16)
        }
        // Text in any other shape is returned trimmed, or null when nothing remains.
        return s.takeIf { it.isNotBlank() }
    }

    /**
     * Every run of digits becomes blue on the body color. Example: "3天5小时" colors "3" and "5".
     */
    private fun applyDurationStyle(text: String) {
        val sp = SpannableString(text)
        binding.tvDuration.setTextColor(getColor(R.color.login_text_body))
        val m = Pattern.compile("\\d+").matcher(text)
        val blue = getColor(R.color.membership_duration_blue)
        while (m.find()) {
            sp.setSpan(ForegroundColorSpan(blue), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.tvDuration.text = sp
    }

    /** 兑换弹窗副标题：星数用 redeem_card_brown、时长数字用蓝色，均放大加粗 */
    private fun bindRedeemSummary(tv: TextView, starCount: Int, durationText: String) {
        val starStr = starCount.toString()
        val full = "您共有${starStr}颗星，可兑换$durationText"
        val sp = SpannableString(full)
        tv.setTextColor(getColor(R.color.login_text_body))
        val prefix = "您共有"
        val afterStars = "颗星，可兑换"
        // Offsets are computed from the fixed text pieces. With 25 stars: p1=3, p2=5, p3=11, so
        // the star digits span 3..5 and the duration starts at 11.
        val p1 = prefix.length
        val p2 = p1 + starStr.length
        val p3 = p2 + afterStars.length
        // Star digits and duration digits are enlarged by this same factor and made bold.
        val totalMult = 1.4285715f
        val starColor = getColor(R.color.redeem_card_brown)
        sp.setSpan(ForegroundColorSpan(starColor), p1, p2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(RelativeSizeSpan(totalMult), p1, p2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(StyleSpan(Typeface.BOLD), p1, p2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val blue = getColor(R.color.membership_duration_blue)
        // Digit positions are found in durationText and shifted by p3. For "2天5小时" after 25 stars,
        // "2" covers 11..12 and "5" covers 13..14 of the full text.
        val m = Pattern.compile("\\d+").matcher(durationText)
        while (m.find()) {
            val s = p3 + m.start()
            val e = p3 + m.end()
            sp.setSpan(ForegroundColorSpan(blue), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(RelativeSizeSpan(totalMult), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = sp
    }

    /** 兑换按钮文案：星数加粗并放大 */
    private fun applyRedeemActionText(tv: TextView, stars: Int) {
        val numStr = stars.toString()
        val withSuffix = "${numStr}颗星兑换"
        val sp = SpannableString(withSuffix)
        // Only the leading number is bold and scaled; the "颗星兑换" suffix keeps the button's own
        // style.
        sp.setSpan(StyleSpan(Typeface.BOLD), 0, numStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(RelativeSizeSpan(1.3333334f), 0, numStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = sp
    }

    /**
     * Each call downloads and decodes the image again on IO with no caching; any exception, or a
     * failed decode, leaves the current avatar in place.
     */
    private fun loadAvatar(url: String) {
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
            }
            if (bitmap != null) {
                binding.ivAvatar.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Internal; builds a fresh sheet on every call from the current star count and exchange rules,
     * and replaces the stored sheet reference.
     */
    internal fun showRedeemBottomSheet() {
        val dialogBinding = DialogRedeemBottomSheetBinding.inflate(LayoutInflater.from(this))
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(dialogBinding.root)
        redeemBottomSheetDialog = dialog

        // Clamped to at least 1 so the division and modulo below cannot divide by zero when the
        // server sends 0 or a negative rule.
        val oneDayStars = exchangeRuleDayAmount.coerceAtLeast(1)
        val oneHourStars = exchangeRuleTimeAmount.coerceAtLeast(1)
        // Whole days first, then hours from the remainder. With 25 stars at 10 per day and 1 per
        // hour: days=2, hours=5, giving "2天5小时".
        val days = currentStarCount / oneDayStars
        val hours = (currentStarCount % oneDayStars) / oneHourStars
        // A count below one hour's cost, including 0 stars, shows "0小时".
        val durationText = when {
            days > 0 && hours > 0 -> "${days}天${hours}小时"
            days > 0 -> "${days}天"
            hours > 0 -> "${hours}小时"
            else -> "0小时"
        }

        bindRedeemSummary(dialogBinding.tvRedeemSummary, currentStarCount, durationText)
        dialogBinding.tvStarCountInDialog.text = currentStarCount.toString()
        dialogBinding.tvRedeemableDuration.text = durationText

        dialogBinding.tvStarRulesLink.setOnClickListener {
            dialog.dismiss()
            openStarRulesPage()
        }
        // The fixed buttons compare the raw rule values, not the clamped ones, with the balance;
        // if it is enough the exchange is sent, otherwise the prompt names the required count.
        applyRedeemActionText(dialogBinding.btnRedeemOneDay, exchangeRuleDayAmount)
        dialogBinding.btnRedeemOneDay.setOnClickListener {
            if (currentStarCount >= exchangeRuleDayAmount) {
                exchangeStars(exchangeRuleDayAmount, dialog)
            } else {
                showInsufficientStarsPrompt(exchangeRuleDayAmount)
            }
        }
        // Tapping the whole card behaves exactly like tapping its button.
        dialogBinding.cardOneDay.setOnClickListener {
            dialogBinding.btnRedeemOneDay.performClick()
        }
        applyRedeemActionText(dialogBinding.btnRedeemOneHour, exchangeRuleTimeAmount)
        dialogBinding.btnRedeemOneHour.setOnClickListener {
            if (currentStarCount >= exchangeRuleTimeAmount) {
                exchangeStars(exchangeRuleTimeAmount, dialog)
            } else {
                showInsufficientStarsPrompt(exchangeRuleTimeAmount)
            }
        }
        dialogBinding.cardOneHour.setOnClickListener {
            dialogBinding.btnRedeemOneHour.performClick()
        }
        // Empty or non-numeric input counts as 0. Example: 2 days and 3 hours at 10 and 1 stars
        // label the button "23颗星兑换".
        val updateCustomRedeemButton: () -> Unit = {
            val customDays = dialogBinding.etDays.text.toString().toIntOrNull() ?: 0
            val customHours = dialogBinding.etHours.text.toString().toIntOrNull() ?: 0
            applyRedeemActionText(
                dialogBinding.btnRedeemCustom,
                exchangeRuleDayAmount * customDays + exchangeRuleTimeAmount * customHours
            )
        }
        // Both fields refresh the custom button label after every edit.
        dialogBinding.etDays.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateCustomRedeemButton()
            }
        })
        dialogBinding.etHours.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateCustomRedeemButton()
            }
        })
        // Recomputes the cost from the current inputs at tap time instead of reusing the label, so
        // the charge always matches what the fields show.
        dialogBinding.btnRedeemCustom.setOnClickListener {
            val days = dialogBinding.etDays.text.toString().toIntOrNull() ?: 0
            val hours = dialogBinding.etHours.text.toString().toIntOrNull() ?: 0
            val stars = days * exchangeRuleDayAmount + hours * exchangeRuleTimeAmount
            // Rejected only when both values are at most 0; negative input in one field can still
            // lower the total of the other.
            if (days <= 0 && hours <= 0) {
                Toast.makeText(this, "请输入有效的兑换时长", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // If the balance is too low, the prompt shows the exact star total that was required.
            if (currentStarCount >= stars) {
                exchangeStars(stars, dialog)
            } else {
                showInsufficientStarsPrompt(stars)
            }
        }
        dialogBinding.btnCloseRedeem.setOnClickListener { dialog.dismiss() }

        // 弹窗显示前先按当前输入刷新一次自定义兑换按钮文案
        updateCustomRedeemButton()
        dialog.show()
    }

    /**
     * Sends the star amount on IO. On success it closes the given sheet and refetches the user
     * info, so the balance shown comes from the server instead of being reduced locally.
     */
    private fun exchangeStars(starCount: Int, dialog: BottomSheetDialog) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiService.requestStarExchange(starCount, accessToken)
            }
            // Any non-negative code counts as success; failures keep the sheet open and show the
            // server message.
            if (result.code >= 0) {
                Toast.makeText(this@MembershipActivity, "兑换成功", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                fetchUserInfo()
            } else {
                Toast.makeText(this@MembershipActivity, "兑换失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Dialogs still showing are dismissed so their windows do not outlive the activity, and both
     * references are cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The pay listener is removed only when purchasing is enabled, matching the flag that also
        // gates the purchase entry points.
        if (SHOW_MEMBERSHIP_PURCHASE) {
            WeChatPayManager.setEventListener(null)
        }
        redeemBottomSheetDialog?.dismiss()
        redeemBottomSheetDialog = null
        purchaseConfirmDialog?.dismiss()
        purchaseConfirmDialog = null
    }
}
