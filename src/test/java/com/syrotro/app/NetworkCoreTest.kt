/*
 * Runs the token lifecycle against the in-process test server. Each test first signs in through
 * TestServer, which leaves a session in SessionStore. It then changes that user's token state on
 * the server through stub.state. Finally it calls ApiService or TokenRefreshManager and checks
 * both the reply and what SessionStore still holds.
 */
package com.syrotro.app

import com.syrotro.app.auth.TokenRefreshManager
import com.syrotro.app.network.ApiService
import com.syrotro.app.utils.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NetworkCoreTest {
    /**
     * This is a getter, so each use asks Robolectric for the current test's application instead of
     * keeping one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val userId = JSONObject(TestServer.signIn()).getInt("userId")
        val oldToken = SessionStore.getAccessToken(app)!!
        // With the user's access tokens expired on the server, the first call fails on auth. A
        // result code of 1 together with a changed stored token shows that the client refreshed
        // and then replayed the call.
        TestServer.stub.state.expireAccessTokens(userId)
        val info = ApiService.requestGetUserInfo(oldToken)
        assertEquals(1, info.code)
        assertEquals(userId, JSONObject(info.decryptedData).getInt("userId"))
        assertNotEquals(oldToken, SessionStore.getAccessToken(app))
    }

    @Test
    fun aRefusedRefreshEndsTheSessionAndOpensLogin() = runBlocking {
        val userId = JSONObject(TestServer.signIn()).getInt("userId")
        TestServer.stub.state.expireAccessTokens(userId)
        // The stored refresh token is used on the server directly, before the client gets to use
        // it; the test relies on this to have the client's own refresh refused.
        TestServer.stub.state.refresh(SessionStore.getRefreshToken(app)!!)
        val info = ApiService.requestGetUserInfo(SessionStore.getAccessToken(app))
        assertEquals(40001, info.code)
        assertNull(SessionStore.getSession(app))
        // Runs pending main-thread work, so any activity start queued there has happened before
        // nextStartedActivity is read.
        ShadowLooper.idleMainLooper()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aTransportFailureKeepsTheSession() = runBlocking {
        TestServer.signIn()
        val saved = System.getProperty(ApiService.SERVER_PROPERTY)
        // Points the API at another server only inside the try block; finally restores the saved
        // value so later calls reach the test server again.
        System.setProperty(ApiService.SERVER_PROPERTY, "http://127.0.0.1:9")
        try {
            val result = TokenRefreshManager.refreshSession(false)
            assertTrue(result.transientFailure)
            // A second refresh runs on a background dispatcher and is cancelled after 300 ms while
            // still in progress; the withTimeout call below shows it left nothing behind.
            val left = launch(Dispatchers.Default) { TokenRefreshManager.refreshSession(false) }
            delay(300)
            left.cancelAndJoin()
        } finally {
            System.setProperty(ApiService.SERVER_PROPERTY, saved)
        }
        assertTrue(SessionStore.getSession(app) != null)
        // A refresh cancelled while it retried does not hold up the next one.
        assertNotNull(withTimeout(10_000) { TokenRefreshManager.refreshSession(false) }.accessToken)
    }
}
