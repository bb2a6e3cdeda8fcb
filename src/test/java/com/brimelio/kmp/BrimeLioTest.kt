package com.brimelio.kmp

import stubs.StubHost
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class BrimeLioTest {
    private var host = StubHost()

    private fun setup(change: BrimeLioConfig.() -> BrimeLioConfig = { this }) =
        BrimeLio.setup(BrimeLioConfig("key", host.address).change(), BrimeLioContext())

    private fun properties(index: Int) = host.events[index]["properties"].asJsonObject

    /** After a flush, each event the host took as `name {properties}`, less quotes, `$` and noisy keys. */
    private fun sent(): List<String> {
        BrimeLio.flush()
        return host.events.indices.map {
            val shown = properties(it).deepCopy()
            listOf("\$session_id", "\$process_person_profile", "\$exception_frames").forEach(shown::remove)
            "${host.events[it]["event"]} $shown".replace("\"", "").replace("$", "")
        }
    }

    @AfterTest
    fun stop() = host.close()

    @Test
    fun captureAndScreen() {
        setup()
        BrimeLio.register("plan", "pro")
        BrimeLio.capture("buy", mapOf("n" to 1), CaptureOptions(mapOf("org" to "acme"), 5))
        BrimeLio.unregister("plan")
        BrimeLio.screen("Home", mapOf("\$screen_name" to "x"))
        assertEquals(listOf("buy {plan:pro,n:1,groups:{org:acme}}", "screen {screen_name:Home}"), sent())
        assertEquals(5, host.events[0]["timestamp"].asLong)
    }

    @Test
    fun identity() {
        setup()
        val anonymousId = BrimeLio.getAnonymousId()
        BrimeLio.identify("u1")
        assertEquals(listOf("identify {anon_distinct_id:$anonymousId}"), sent())
        assertEquals("u1", host.events[0]["distinct_id"].asString)
        assertEquals(BrimeLio.getSessionId(), properties(0)["\$session_id"].asString)
        BrimeLio.reset()
        assertEquals(BrimeLio.getAnonymousId(), BrimeLio.getDistinctId())
        assertNotEquals(anonymousId, BrimeLio.getAnonymousId())
    }

    @Test
    fun personProfilesAndGroups() {
        setup()
        BrimeLio.capture("a")
        BrimeLio.group("org", "acme", mapOf("size" to 10))
        BrimeLio.alias("x")
        BrimeLio.setPersonProperties(mapOf("y" to 1))
        BrimeLio.flush()
        setup { copy(personProfiles = PersonProfiles.NEVER) }
        BrimeLio.identify("u1")
        BrimeLio.capture("c")
        val groupIdentify = "groupidentify {group_type:org,group_key:acme,group_set:{size:10},groups:{org:acme}}"
        val person = listOf("create_alias {alias:x,groups:{org:acme}}", "set {set:{y:1},groups:{org:acme}}")
        assertEquals(listOf("a {}", groupIdentify) + person + "c {}", sent())
        assertEquals("[false, true, true, true, false]", host.events.indices.map { properties(it)["\$process_person_profile"] }.toString())
    }

    @Test
    fun featureFlags() {
        setup()
        assertEquals(false, BrimeLio.getFeatureFlag("checkout-flow", sendFeatureFlagEvent = false))
        BrimeLio.identify("user-42")
        assertEquals(mapOf("discount" to 10.0), BrimeLio.getFeatureFlagResult("checkout-flow")?.payload)
        assertTrue(BrimeLio.isFeatureEnabled("unknown", defaultValue = true))
        var reloaded = false
        BrimeLio.reloadFeatureFlags { reloaded = true }
        assertTrue(reloaded)
        val called = sent().drop(1).map { it.substringAfter("feature_flag_called {feature_flag:") }
        assertEquals(listOf("checkout-flow,feature_flag_response:test}", "unknown}"), called)
        setup { copy(sendFeatureFlagEvent = false) }
        BrimeLio.getFeatureFlag("new-dashboard")
        assertEquals(3, sent().size)
    }

    @Test
    fun beforeSend() {
        val changeOrDrop = BrimeLioBeforeSend { if (it.event == "drop") null else it.copy(event = it.event + "!") }
        setup { copy(beforeSend = listOf(changeOrDrop, BrimeLioBeforeSend { if (it.event == "throw!") error("boom") else it })) }
        listOf("keep", "drop", "throw").forEach { BrimeLio.capture(it) }
        assertEquals(listOf("keep! {}"), sent())
    }

    @Test
    fun exceptions() {
        val tracking = ErrorTrackingConfig(true, listOf("com.brimelio"), listOf(IllegalArgumentException::class), listOf("com.", "org.junit"))
        setup { copy(errorTrackingConfig = tracking) }
        BrimeLio.captureException(IllegalArgumentException())
        BrimeLio.captureException(IllegalStateException("bad"), mapOf("n" to 7))
        thread { error("uncaught") }.join()
        assertEquals(2, host.events.size)
        val type = "exception {exception_type:java.lang.IllegalStateException,exception_message:"
        assertEquals(listOf("${type}bad,n:7}", "${type}uncaught}"), sent())
        val inApp = Regex("BrimeLioTest[^}]*true.*reflect.Method[^}]*true.*junit[^}]*false")
        assertTrue(inApp.containsMatchIn(properties(0)["\$exception_frames"].toString()))
    }

    @Test
    fun controlAndDelivery() {
        setup { copy(flushAt = 2) }
        BrimeLio.optOut()
        BrimeLio.capture("hidden")
        BrimeLio.optIn()
        BrimeLio.capture("one")
        assertEquals(0, host.events.size)
        BrimeLio.capture("two")
        assertEquals(2, host.events.size)
        val port = host.address.substringAfterLast(':').toInt()
        host.close()
        BrimeLio.capture("three")
        BrimeLio.flush()
        host = StubHost(port)
        BrimeLio.close()
        BrimeLio.capture("late")
        assertEquals(listOf("three {}"), sent())
    }
}
