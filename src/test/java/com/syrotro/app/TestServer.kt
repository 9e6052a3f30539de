package com.syrotro.app

import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import com.syrotro.stub.AndroidKeyStoreStub
import com.syrotro.stub.StubServer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The stand-in backend of the tests: one per run, with the app pointed at it. */
object TestServer {
    val stub: StubServer by lazy {
        AndroidKeyStoreStub.install()
        StubServer().start().also { System.setProperty(ApiService.SERVER_PROPERTY, it.baseUrl) }
    }

    private val mobiles = AtomicLong(13_900_000_000)

    /**
     * Runs the main looper until the condition holds (the app's requests finish on other
     * threads); the looper's clock moves on with the wait, so the app's own delays elapse too.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Experience time for a user, given by the test: the stand-in grants a new user none. */
    fun giveExperience(userId: Int, seconds: Long = 3 * 86_400L) = stub.state.users[userId]!!.addExperience(seconds)

    /** Stars for a user as a system reward, given by the test: the stand-in grants a new user none. */
    fun giveStars(userId: Int, stars: Int) = stub.membership.grantStars(stub.state.users[userId]!!, 5, stars, "系统奖励")

    fun newMobile(): String = mobiles.incrementAndGet().toString()

    /**
     * Signs a new user in through the app's own requests and stores the session as LoginActivity
     * does; a non-null nickname also completes the profile. Returns the login data (login_data).
     */
    fun signIn(nickname: String? = "测试用户", mobile: String = newMobile()): String = runBlocking {
        stub
        ApiService.requestSmsSendCode(mobile).let { assertTrue(it.message, it.code >= 0) }
        val login = ApiService.requestMobileLogin(mobile, stub.state.lastSmsCode(mobile)!!, "Robolectric", "TEST")
        val app = RuntimeEnvironment.getApplication()
        assertTrue(login.message, SessionStore.updateFromLoginJson(app, login.decryptedData))
        if (nickname != null) {
            val token = SessionStore.getAccessToken(app)
            assertTrue(ApiService.requestImprovePersonalInformation(nickname, "", 1, "", "", "156", "", token).code >= 0)
        }
        login.decryptedData
    }
}
