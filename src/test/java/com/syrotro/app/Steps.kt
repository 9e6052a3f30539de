package com.syrotro.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrotro.app.utils.SessionStore
import com.syrotro.stub.StubUser
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps the job tests share: users, the hub as sign-in opens it, screens, list rows, texts, dialogs and toasts. */
internal object Steps {
    val app get() = RuntimeEnvironment.getApplication()
    val stub get() = TestServer.stub

    fun user(loginData: String): StubUser = stub.state.users[JSONObject(loginData).getInt("userId")]!!

    /** Makes loginData's user the signed-in one again (as after signing in on this device). */
    fun use(loginData: String) = assertTrue(SessionStore.updateFromLoginJson(app, loginData))

    fun befriend(a: String, b: String) = stub.state.befriend(user(a).id, user(b).id)

    /** A fresh process: no current user is known yet. */
    fun freshProcess() {
        DynamicDetailActivity.currentUserIdForDelete = null
        DynamicDetailActivity.currentUserNicknameForLike = null
        DynamicDetailActivity.currentUserUnumberForChat = null
    }

    /** The hub as the program opens it after sign-in, on the given tab. */
    fun hub(loginData: String, tab: Int = MainHubActivity.TAB_HOME): MainHubActivity {
        use(loginData)
        freshProcess()
        val intent = Intent(app, MainHubActivity::class.java)
            .putExtra(MainActivity.EXTRA_LOGIN_CODE, 1).putExtra(MainActivity.EXTRA_LOGIN_MESSAGE, "success")
            .putExtra(MainActivity.EXTRA_LOGIN_REQUEST_ID, "r").putExtra(MainActivity.EXTRA_LOGIN_DATA, loginData)
        val hub = build(MainHubActivity::class.java, intent)
        hub.findViewById<View>(arrayOf(R.id.tabHome, R.id.tabMessage, R.id.tabContacts, R.id.tabMine)[tab]).performClick()
        TestServer.waitUntil { true }
        return hub
    }

    fun <T : Activity> build(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Builds the activity that [from] started last, checking its class. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return build(cls, next)
    }

    /** The friend card as the contacts list opens it, once loaded. */
    fun card(viewer: String, shown: String): FriendDetailActivity {
        use(viewer)
        val intent = Intent(app, FriendDetailActivity::class.java)
            .putExtra("user_id", user(shown).id).putExtra("access_token", SessionStore.getAccessToken(app))
        val card = build(FriendDetailActivity::class.java, intent)
        TestServer.waitUntil { card.findViewById<TextView>(R.id.tvRadiusId).text.length > 4 }
        return card
    }

    /** Lays the list out tall enough for every row and returns the row views. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun row(rv: RecyclerView, text: String): View? = rows(rv).firstOrNull { text in texts(it) }

    /** Waits until a row shows the text, then returns it. */
    fun waitRow(rv: RecyclerView, text: String): View {
        TestServer.waitUntil { row(rv, text) != null }
        return row(rv, text)!!
    }

    /** The text view showing exactly this text. */
    fun view(root: View, text: String): TextView {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) (0 until root.childCount).forEach { i ->
            runCatching { return view(root.getChildAt(i), text) }
        }
        throw AssertionError("no view shows \"$text\"")
    }

    /** Waits for a shown dialog with this title and returns its views. */
    fun dialog(title: String): View {
        fun find() = ShadowDialog.getShownDialogs().lastOrNull {
            it.isShowing && it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() == title
        }
        TestServer.waitUntil { find() != null }
        return find()!!.window!!.decorView
    }

    fun waitToast(text: String) = TestServer.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == text }

    /** Another user's phone: its own chat socket on the stand-in, collecting the chat frames it gets. */
    fun peerSocket(loginData: String, frames: LinkedBlockingQueue<JSONObject> = LinkedBlockingQueue()): WebSocket {
        val url = stub.baseUrl.replace("http", "ws") + "/half-turn/chat/" + JSONObject(loginData).getString("accessToken")
        return OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!text.contains("heartbeat")) frames.add(JSONObject(text))
            }
        })
    }
}
