/*
 * Checks how the app gets its ICE server list from the test backend. It covers fetching with the
 * stored token, caching the JSON and a timestamp in shared preferences, reusing that cache for six
 * hours, purging it when the cache version changes, dropping it when its credentials cannot be
 * decrypted, and falling back to two public STUN servers. Each test sets state through AppTest
 * helpers such as storeSession, launch and prefs. It then counts backend fetches from log lines of
 * IceServerManager and WebRtcFragment, so the fetch counts hold only while those messages keep
 * their wording.
 */
package com.dravinex.camera

import com.dravinex.camera.models.UserRole
import com.dravinex.camera.webrtc.WebRtcHelper
import com.dravinex.camera.webrtc.WebRtcManager
import com.dravinex.camera.webrtc.WebRtcView
import ice.IceCredentials
import ice.IceServerManager
import ice.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

/** Job 20: ICE servers from the backend stand-in (a STUN entry and a TURN entry with encrypted credentials). */
@RunWith(RobolectricTestRunner::class)
class IceServersTest : AppTest() {
    /**
     * One hour in milliseconds, used for the six-hour cache window and the TURN expiry check.
     */
    private val hour = 3_600_000L

    @Test
    fun fetchedWithTheTokenCachedReusedAndPreGathered() {
        val login = Backend.register(Backend.newEmail("ice"), "pw-1", "Ida")
        storeSession(login, UserRole.USER_NEEDING_HELP)
        launch() // the user dashboard fetches the ICE servers ahead of a call
        // Polls until the fetch has written the list under the same key PreferencesManager reads.
        waitFor("ICE servers cached") { prefs.getString("ice_servers_json", null) != null }
        val turn = cachedTurn()
        // The STUN entry must come first in the cached array, so the order the backend sends is
        // kept.
        assertEquals("stun:127.0.0.1:3478", JSONArray(prefs.getString("ice_servers_json", null)).getJSONObject(0).getString("urls"))
        // The part after the colon in the decrypted username is the account id, which shows the
        // fetch was made with this user's token.
        assertEquals("the token's account", "${login.getJSONObject("user").getInt("id")}", turnUser(turn).substringAfter(':'))
        assertNotNull(IceCredentials.decrypt(turn.getString("credential")))
        // Kept so the next step can show that reading from the cache does not rewrite the
        // timestamp.
        val stamp = prefs.getLong("ice_servers_timestamp", 0)

        // Inside the six-hour window this returns the cached pair, the server list and the Janus
        // flag, without a request; the !! fails the test on null.
        val again = runBlocking { IceServerManager.fetchIceServers(app) }!!
        assertEquals(listOf("stun:127.0.0.1:3478", "turn:127.0.0.1:3478?transport=udp"), again.first.map { it.urls })
        assertTrue("Janus enabled", again.second)
        assertEquals("reused, no second fetch", 1, fetches())
        assertEquals(stamp, prefs.getLong("ice_servers_timestamp", 0))

        // Pre-gathering also reads the cache: it logs two servers, and the fetch count stays at
        // one.
        IceServerManager.preGatherCandidates(app)
        waitFor("candidates pre-gathered") { logged("IceServerManager", "Pre-gathered and cached") }
        assertTrue(logged("IceServerManager", "Pre-gathering with 2 ICE servers"))
        assertEquals(1, fetches())
    }

    @Test
    fun cacheHoldsSixHoursThenIsFetchedAgain() {
        storeSession(Backend.register(Backend.newEmail("ice"), "pw-1", "Ida"), UserRole.USER_NEEDING_HELP)
        val store = PreferencesManager(app)
        // An empty list is cached first, so a later fetch shows as the size going from 0 to 2.
        store.cacheIceServers("[]", true)
        // One minute inside six hours is still valid; the next write, one second past six hours,
        // is not, so the boundary sits at six hours after the stored timestamp.
        prefs.edit().putLong("ice_servers_timestamp", System.currentTimeMillis() - 6 * hour + 60_000).commit()
        assertTrue(store.isCacheValid())
        prefs.edit().putLong("ice_servers_timestamp", System.currentTimeMillis() - 6 * hour - 1_000).commit()
        assertFalse(store.isCacheValid())

        // The expired cache causes one fetch, which stores the backend's two entries and a fresh
        // timestamp.
        val servers = runBlocking { IceServerManager.fetchIceServers(app) }!!
        assertEquals(2, servers.first.size)
        assertEquals(1, fetches())
        assertTrue(store.isCacheValid())
    }

    @Test
    fun fallbackStunWithoutTokenOrWhenTheFetchFails() {
        // WebRtcManager logs these two fallback STUN servers whenever no fetched list can be used.
        val fallback = "ICE servers set: stun:stun.l.google.com:19302, stun:stun1.l.google.com:19302"
        // waitLogged counts every matching log line since the test began, so the second call below
        // waits for a total of 2.
        call().also { waitLogged("WebRtcManager", fallback, 1) }.endCall()
        assertTrue(logged("WebRtcFragment", "No auth token available"))

        // A malformed token makes the backend answer 401, and the failed fetch must leave the
        // cache empty.
        prefs.edit().putString("auth_token", "not-a-token").commit()
        call().also { waitLogged("WebRtcManager", fallback, 2) }.endCall()
        assertTrue(logged("WebRtcFragment", "Failed to fetch ICE servers: 401"))
        assertNull(prefs.getString("ice_servers_json", null))
    }

    @Test
    fun changedCacheVersionPurgesTheCacheAtStart() {
        // A full cache is stored under version 2. Launching the app, which uses version 3, must
        // remove all three cache keys and record the new version.
        prefs.edit().putInt("ice_cache_version", 2).putString("ice_servers_json", "[]")
            .putLong("ice_servers_timestamp", System.currentTimeMillis()).putBoolean("janus_enabled", false).commit()
        launch()
        assertFalse(prefs.contains("ice_servers_json") || prefs.contains("ice_servers_timestamp") || prefs.contains("janus_enabled"))
        assertEquals(3, prefs.getInt("ice_cache_version", 0))
    }

    @Test
    fun undecryptableCachedCredentialsAreDroppedAndFetchedAgain() {
        val login = Backend.register(Backend.newEmail("ice"), "pw-1", "Ida")
        storeSession(login, UserRole.USER_NEEDING_HELP)
        // A string that IceCredentials cannot decrypt, as the next line asserts.
        val forged = "bm90IGEgY2lwaGVydGV4dCBvZiB0aGUgYXBwJ3Mga2V5"
        assertNull(IceCredentials.decrypt(forged))
        // Placed in the cache as the only TURN entry, with the Janus flag on.
        PreferencesManager(app).cacheIceServers(
            JSONArray().put(JSONObject().put("urls", "turn:127.0.0.1:3478?transport=udp").put("username", forged).put("credential", forged)).toString(), true)

        val helper = call()
        // The call's ICE set-up finds that decryption fails, drops the cache, fetches again and
        // then configures the fresh servers.
        waitLogged("WebRtcFragment", "ICE servers configured successfully", 1)
        assertTrue(logged("WebRtcFragment", "Decryption of cached ICE servers failed"))
        val turn = cachedTurn()
        val user = turnUser(turn)
        assertEquals("${login.getJSONObject("user").getInt("id")}", user.substringAfter(':'))
        // The call's peer connections get the decrypted credentials.
        val manager = WebRtcHelper::class.java.getDeclaredField("webRtcManager").apply { isAccessible = true }.get(helper)
        @Suppress("UNCHECKED_CAST")
        val servers = WebRtcManager::class.java.getDeclaredField("iceServers").apply { isAccessible = true }.get(manager) as List<PeerConnection.IceServer>
        // single throws unless exactly one server has a TURN URL and that server has exactly one
        // URL.
        val used = servers.single { it.urls.single().startsWith("turn:") }
        assertEquals(user, used.username)
        assertEquals(IceCredentials.decrypt(turn.getString("credential")), used.password)
        helper.endCall()
    }

    /**
     * Sums the two fetch paths: a direct fetch by IceServerManager and a cache-miss fetch by
     * WebRtcFragment. ShadowLog keeps lines for the whole test, so the count is cumulative.
     */
    private fun fetches() = ShadowLog.getLogsForTag("IceServerManager").count { it.msg.startsWith("Fetching ICE servers from backend") } +
        ShadowLog.getLogsForTag("WebRtcFragment").count { it.msg.startsWith("Cache invalid or missing, fetching") }

    private fun cachedTurn(): JSONObject {
        val cached = JSONArray(prefs.getString("ice_servers_json", null))
        // Fails unless the cached array holds exactly one TURN entry.
        return (0 until cached.length()).map(cached::getJSONObject).single { it.getString("urls").startsWith("turn:") }
    }

    /** The TURN username, "<expiry in s>:<account id>", which the cache holds encrypted. */
    private fun turnUser(turn: JSONObject): String {
        val user = IceCredentials.decrypt(turn.getString("username"))!!
        // The expiry is in seconds and is scaled to milliseconds. Requiring more than five hours
        // left allows for the time since the backend issued a six-hour credential.
        val expiry = user.substringBefore(':').toLong() * 1000
        assertTrue("valid for about 6 hours", expiry > System.currentTimeMillis() + 5 * hour)
        return user
    }

    /**
     * A call's WebRtcHelper, started as a call screen starts it. Its ICE set-up runs off the main thread;
     * the main looper is not run here, so the Janus connection that would follow never starts.
     */
    private fun call() = WebRtcHelper(app, object : WebRtcView {
        private val local = SurfaceViewRenderer(app)
        override fun getLocalVideoView() = local
        override fun getRemoteVideoSink(): VideoSink = SurfaceViewRenderer(app)
        override fun initRemoteRenderer(eglContext: EglBase.Context?) {}
        override fun showRemoteVideo() {}
        override fun hideRemoteVideo() {}
        override fun showVideoViews() {}
        override fun updateConnectionStatus(status: String) {}
        override fun toggleAudio() = true
        override fun toggleCamera() {}
        override fun onRemoteCallEnded() {}
    }).also { it.initializeWebRtcAndJanus() }

    /**
     * Polls every 50 ms for up to 10 s until at least times lines with that tag start with the
     * text; callers pass a running total.
     */
    private fun waitLogged(tag: String, text: String, times: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(text) } < times) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $tag: $text")
            Thread.sleep(50)
        }
    }
}
