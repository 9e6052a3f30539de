/*
 * Hosts the four tab fragments and the bottom bar. switchTab adds a tab's fragment on first use
 * and otherwise only shows or hides it by tag. The choice is kept in currentTab, which survives
 * recreation through the saved state. onResume and every tab tap reload unread counts off the main
 * thread and write them into the message and contacts badges. The centre button toggles a popup
 * whose two actions open the post and group-activity screens, passing an access token that is
 * resolved from the login-data extra each time it is needed.
 */
package com.syrotro.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.PopupCenterActionMenuBinding
import com.syrotro.app.ui.ContactsFragment
import com.syrotro.app.ui.HomeFragment
import com.syrotro.app.ui.MessageFragment
import com.syrotro.app.ui.MineFragment
import com.syrotro.app.ui.loadUnreadSum
import com.syrotro.app.utils.CommentInputImeController
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.SessionTokenResolver
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：底部 首页 / 消息 / 中间发布 / 通讯录 / 我的。
 * 每个 Tab 的 Fragment 只创建一次，切换时 show/hide；登录时带来的 extras（login_code、login_message、
 * login_request_id、login_data）留在本页 intent 上，同时作为 arguments 交给各 Fragment。
 */
class MainHubActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainHub"

        const val TAB_HOME = 0
        const val TAB_MESSAGE = 1
        const val TAB_CONTACTS = 2
        const val TAB_MINE = 3

        private const val STATE_CURRENT_TAB = "main_hub_current_tab"
        /**
         * Fragment tags indexed by the TAB_ constants; a fragment is found again by its tag,
         * including after recreation.
         */
        private val TAB_TAGS = arrayOf("tab_home", "tab_message", "tab_contacts", "tab_mine")
    }

    /**
     * 首页评论输入条是否处于输入状态（HomeFragment 打开评论条时置 true，收起时置 false）。
     * 输入时页面随键盘调整大小；收起后回到主界面的 edge-to-edge、键盘不顶布局的模式。
     */
    var isCommentInputActive: Boolean = false
        set(value) {
            // The controller runs on every assignment, even when the value does not change.
            field = value
            if (value) {
                CommentInputImeController.activate(this)
            } else {
                CommentInputImeController.deactivateForMainHub(this)
            }
        }

    /** 当前选中的底部 Tab，取值 TAB_HOME / TAB_MESSAGE / TAB_CONTACTS / TAB_MINE */
    var currentTab = TAB_HOME
        private set

    /**
     * Tab views in the same order as TAB_TAGS, so a view's list index is its tab index.
     */
    private lateinit var tabViews: List<View>
    private lateinit var badgeBottomMessage: TextView
    private lateinit var badgeBottomContacts: TextView
    private var centerMenuPopup: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_hub)
        // Applies the non-typing keyboard mode from the start, to match isCommentInputActive
        // starting as false.
        CommentInputImeController.deactivateForMainHub(this)

        // Edge-to-edge: the status bar and navigation bar insets become the root's padding, so
        // the fragments and the bottom bar stay clear of the system bars.
        val root = findViewById<View>(R.id.fragmentContainer).parent as View
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom are padded, and left and right stay 0; the insets are
            // returned as given rather than consumed.
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }

        badgeBottomMessage = findViewById(R.id.badgeBottomMessage)
        badgeBottomContacts = findViewById(R.id.badgeBottomContacts)
        tabViews = listOf(
            findViewById(R.id.tabHome),
            findViewById(R.id.tabMessage),
            findViewById(R.id.tabContacts),
            findViewById(R.id.tabMine)
        )
        tabViews.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                switchTab(index)
                // Every tap, even on the tab already shown, triggers a fresh unread-count request.
                refreshBottomBadges()
            }
        }
        findViewById<View>(R.id.btnCenter).setOnClickListener { showCenterActionMenu(it) }

        // After a recreation the fragment manager restores the tab fragments itself; only the
        // selected tab is shown again.
        switchTab(savedInstanceState?.getInt(STATE_CURRENT_TAB, TAB_HOME) ?: TAB_HOME)
        LogCollector.addLog(TAG, "进入主界面，带登录数据=${!intent.getStringExtra(MainActivity.EXTRA_LOGIN_DATA).isNullOrEmpty()}", LogCollector.LogLevel.INFO)
    }

    override fun onResume() {
        super.onResume()
        refreshBottomBadges()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CURRENT_TAB, currentTab)
    }

    override fun onDestroy() {
        centerMenuPopup?.dismiss()
        centerMenuPopup = null
        super.onDestroy()
    }

    /** 切换底部 Tab：首次进入时创建该 Tab 的 Fragment，之后只 show/hide */
    fun switchTab(index: Int) {
        // An index outside 0..3 returns without changing anything.
        if (index !in TAB_TAGS.indices) return
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        TAB_TAGS.forEachIndexed { i, tag ->
            val existing = fm.findFragmentByTag(tag)
            if (i == index) {
                if (existing == null) {
                    transaction.add(R.id.fragmentContainer, createTabFragment(i), tag)
                } else {
                    transaction.show(existing)
                }
            } else if (existing != null && !existing.isHidden) {
                transaction.hide(existing)
            }
        }
        // commit() schedules the transaction rather than running it at once, while currentTab and
        // the selected state below change right away.
        transaction.commit()
        currentTab = index
        // Marks only the chosen tab view as selected.
        tabViews.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    private fun createTabFragment(index: Int): Fragment {
        // TAB_HOME, and any index not matched above, fall to HomeFragment.
        val fragment = when (index) {
            TAB_MESSAGE -> MessageFragment()
            TAB_CONTACTS -> ContactsFragment()
            TAB_MINE -> MineFragment()
            else -> HomeFragment()
        }
        // Each fragment gets its own new Bundle built from the intent extras.
        fragment.arguments = loginArguments()
        return fragment
    }

    /** 登录 extras 原样转成 Fragment arguments；没有的键不放入 */
    private fun loginArguments(): Bundle = Bundle().apply {
        // The code is copied only when present, because getIntExtra would otherwise supply 0,
        // which a fragment could not tell apart from a real 0.
        if (intent.hasExtra(MainActivity.EXTRA_LOGIN_CODE)) putInt(MainActivity.EXTRA_LOGIN_CODE, intent.getIntExtra(MainActivity.EXTRA_LOGIN_CODE, 0))
        intent.getStringExtra(MainActivity.EXTRA_LOGIN_MESSAGE)?.let { putString(MainActivity.EXTRA_LOGIN_MESSAGE, it) }
        intent.getStringExtra(MainActivity.EXTRA_LOGIN_REQUEST_ID)?.let { putString(MainActivity.EXTRA_LOGIN_REQUEST_ID, it) }
        intent.getStringExtra(MainActivity.EXTRA_LOGIN_DATA)?.let { putString(MainActivity.EXTRA_LOGIN_DATA, it) }
    }

    private fun getAccessToken(): String =
        SessionTokenResolver.resolveFromLoginDataJson(this, intent.getStringExtra(MainActivity.EXTRA_LOGIN_DATA))

    /** 中间发布按钮：弹出「发动态 / 发组局」菜单 */
    private fun showCenterActionMenu(anchor: View) {
        centerMenuPopup?.let { pop ->
            // Tapping the button again while the menu is open closes it.
            if (pop.isShowing) {
                pop.dismiss()
                return
            }
        }
        val menuBinding = PopupCenterActionMenuBinding.inflate(layoutInflater)
        // Focusable (the last argument is true) so the popup takes input; a new window is built on
        // each open and replaces the one held in centerMenuPopup.
        val pop = PopupWindow(
            menuBinding.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // A transparent background together with isOutsideTouchable lets a tap outside close
            // the popup.
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = true
            elevation = 8f
        }
        menuBinding.actionPost.setOnClickListener {
            pop.dismiss()
            startActivity(Intent(this, PostDynamicActivity::class.java).putExtra("access_token", getAccessToken()))
        }
        menuBinding.actionGroup.setOnClickListener {
            pop.dismiss()
            startActivity(Intent(this, ReleaseActivityActivity::class.java).putExtra("access_token", getAccessToken()))
        }
        centerMenuPopup = pop
        // The menu is measured first so it can sit centred just above the button.
        menuBinding.root.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val gapPx = (8 * resources.displayMetrics.density).toInt()
        // Centres the menu on the button: a 56 px button and a 200 px menu give an xOff of -72.
        val xOff = (anchor.width - menuBinding.root.measuredWidth) / 2
        // showAsDropDown places the popup below the button, so this offset lifts it by the
        // button's height, the menu's height and the gap. At density 3 the gap is 24 px, so a 168
        // px button and a 300 px menu give a yOff of -492.
        val yOff = -(anchor.height + menuBinding.root.measuredHeight + gapPx)
        pop.showAsDropDown(anchor, xOff, yOff)
    }

    /** 底部角标：通讯录显示好友申请数 friendRequestSum，消息显示组局消息数 activitySum */
    private fun refreshBottomBadges() {
        val token = getAccessToken()
        // No token means no request, and the badges keep what they already show.
        if (token.isEmpty()) return
        lifecycleScope.launch {
            // The request runs on Dispatchers.IO and the result is applied back on the main
            // thread.
            val result = withContext(Dispatchers.IO) { loadUnreadSum(token) }
            if (result.code >= 0 && result.decryptedData.isNotEmpty()) {
                applyBottomBadges(result.decryptedData)
            } else {
                // A failed or empty result only logs; the badges are left as they were.
                LogCollector.addLog(TAG, "unreadSum 未成功: code=${result.code}, message=${result.message}", LogCollector.LogLevel.WARN)
            }
        }
    }

    private fun applyBottomBadges(decryptedJson: String) {
        try {
            val root = Gson().fromJson(decryptedJson, JsonObject::class.java)
            val dataEl = root.get("data")
            // Accepts both a wrapped {"data":{...}} object and a bare object.
            val obj = if (dataEl != null && dataEl.isJsonObject) dataEl.asJsonObject else root
            // A missing or non-primitive field counts as 0. A primitive that is not a number
            // throws and is caught below, which leaves both badges unchanged.
            val friendRequestSum = obj.get("friendRequestSum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            val activitySum = obj.get("activitySum")?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asInt ?: 0
            // The raw counts pass through BadgeSuppressState before they are displayed.
            setBadge(badgeBottomContacts, BadgeSuppressState.displayedFriendRequest(friendRequestSum))
            setBadge(badgeBottomMessage, BadgeSuppressState.displayedActivity(activitySum))
        } catch (e: Exception) {
            LogCollector.addLog(TAG, "解析 unreadSum 异常: ${e.message}", LogCollector.LogLevel.ERROR)
        }
    }

    private fun setBadge(tv: TextView, count: Int) {
        // Zero or negative hides the badge.
        if (count <= 0) {
            tv.visibility = View.GONE
        } else {
            // Counts above 99 are capped, so 150 shows "99+".
            tv.text = if (count > 99) "99+" else count.toString()
            tv.visibility = View.VISIBLE
        }
    }
}
