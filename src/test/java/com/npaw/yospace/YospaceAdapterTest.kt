package com.npaw.yospace

import com.npaw.analytics.video.ads.AdAdapter.AdPosition
import com.npaw.analytics.video.ads.PlayerAdapter
import com.npaw.analytics.video.ads.VideoAdapter
import com.yospace.admanagement.AdBreak
import com.yospace.admanagement.AdBreak.BreakType
import com.yospace.admanagement.Advert
import com.yospace.admanagement.AnalyticEventObserver
import com.yospace.admanagement.LinearCreative
import com.yospace.admanagement.Property
import com.yospace.admanagement.Session
import com.yospace.admanagement.TrackingErrors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class YospaceAdapterTest {
    private val titled = Advert("ad-1", "spring", 30_000.0, listOf(Property("AdTitle", "Spring sale")),
        LinearCreative("https://ads.example.com/spring.mp4"))
    private val untitled = Advert("ad-2", "summer", 1_000.0)
    private val midroll = AdBreak(listOf(titled, untitled), "midroll")
    private val session = Session(listOf(AdBreak(emptyList(), "preroll"), midroll))
    /**
     * Thread-safe list, because events may be reported from a timer thread while the test thread
     * reads them.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    /**
     * No registerListeners call is made: building the adapter is enough for session callbacks to
     * reach it, as the first test shows.
     */
    private val adapter = YospaceAdapter(session).apply { eventListener = { event, values -> events += event to values } }

    private fun names() = events.map { it.first }
    /**
     * Each quartile event carries its number under the "quartile" key.
     */
    private fun quartiles() = events.filter { it.first == "quartile" }.map { it.second["quartile"] }

    @Test
    fun attachesAndDetaches() {
        session.startAdvert(untitled)
        assertEquals(listOf("start", "join"), names())
        adapter.unregisterListeners()
        // The untitled ad lasts 1000 ms, so 600 ms would pass its first-quartile and midpoint
        // times if a timer were still running.
        Thread.sleep(600)
        session.endAdvert()
        assertEquals(listOf("start", "join"), names(), "no callbacks and no timer quartiles once detached")
    }

    @Test
    fun reportsBreaksAndTheirPosition() {
        // Each startBreak is expected to report its own adBreakStart even without an endBreak in
        // between; "bumper" and null both map to UNKNOWN.
        val positions = listOf("preroll", "midroll", "postroll", "bumper", null).map {
            session.startBreak(AdBreak(emptyList(), it))
            adapter.getPosition()
        }
        assertEquals(listOf(AdPosition.PRE, AdPosition.MID, AdPosition.POST, AdPosition.UNKNOWN, AdPosition.UNKNOWN), positions)
        session.endBreak()
        assertEquals(List(5) { "adBreakStart" } + "adBreakStop", names())
    }

    @Test
    fun reportsOneStartPerAdAndQuartilesAgainFromOne() {
        val content = PlayerAdapter(playhead = 120.0)
        adapter.videoAdapter = VideoAdapter(content)
        session.startAdvert(titled)
        content.playhead = 125.0
        session.track("load")
        // Expects no second start event; the playhead stays measured from the first start: 125 -
        // 120 = 5.0.
        session.startAdvert(titled)
        assertEquals(5.0, adapter.getPlayhead(), "a repeated start keeps where the ad started")
        session.track("firstQuartile")
        session.endAdvert()
        // After the stop, "load" is expected to start the same ad again with start and join, and
        // quartile counting is expected to restart at 1.
        session.track("load")
        session.track("firstQuartile")
        assertEquals(listOf("start", "join", "quartile", "stop", "start", "join", "quartile"), names())
        assertEquals(listOf(1, 1), quartiles())
    }

    @Test
    fun pauseHoldsThePlayhead() {
        session.startAdvert(titled)
        Thread.sleep(20)
        session.track("pause")
        // The second pause is dropped because the paused flag is already set.
        session.track("pause")
        val playhead = adapter.getPlayhead()
        Thread.sleep(100)
        assertEquals(playhead, adapter.getPlayhead())
        session.track("resume")
        Thread.sleep(100)
        assertEquals(listOf("start", "join", "pause", "resume"), names())
        assertTrue(adapter.getPlayhead()!! > playhead!!)
    }

    @Test
    fun bufferingHoldsThePlayheadOnlyWhileAnAdPlays() {
        // Dropped: no ad has started yet, so fireBufferBegin does nothing.
        adapter.fireBufferBegin()
        session.startAdvert(titled)
        Thread.sleep(20)
        adapter.fireBufferBegin()
        val playhead = adapter.getPlayhead()
        Thread.sleep(100)
        assertEquals(playhead, adapter.getPlayhead())
        adapter.fireBufferEnd()
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd"), names())
    }

    @Test
    fun firesEachQuartileOnceInOrderFromEitherSource() {
        val content = PlayerAdapter(playhead = 120.0)
        adapter.videoAdapter = VideoAdapter(content)
        session.startAdvert(titled)
        // Midpoint and third quartile arriving before the first are expected to be ignored.
        session.track("midpoint")
        session.track("thirdQuartile")
        assertEquals(emptyList<Int>(), quartiles(), "out of order")
        session.track("firstQuartile")
        // 136 - 120 = 16 s into the 30 s ad, past its 15 s midpoint, so the timer should report
        // quartile 2 within the sleep.
        content.playhead = 136.0
        Thread.sleep(500)
        assertEquals(listOf(1, 2), quartiles(), "the timer fires quartile 2")
        session.track("midpoint")
        session.track("thirdQuartile")
        session.track("thirdQuartile")
        // 160 - 120 = 40 s is past the 30 s duration, yet no quartile beyond 3 is expected.
        content.playhead = 160.0
        Thread.sleep(300)
        assertEquals(listOf(1, 2, 3), quartiles(), "none past the third")
    }

    @Test
    fun reportsSessionErrorsOnly() {
        session.sessionError(AnalyticEventObserver.SessionError("manifest"))
        // A tracking error is expected to produce no event.
        session.trackingError(TrackingErrors.Error("beacon"))
        assertEquals(listOf("error"), names())
    }

    @Test
    fun describesTheAd() {
        val content = PlayerAdapter(playhead = 120.0, bitrate = 2_500_000)
        adapter.videoAdapter = VideoAdapter(content)
        session.startBreak(midroll)
        session.startAdvert(titled)
        content.playhead = 130.5004
        with(adapter) {
            // Duration 30000 ms reads as 30.0 s; the two midroll adverts give 2 ads; only the
            // midroll has adverts, giving 1 break; the playhead is 130.5004 - 120, expected as
            // 10.5.
            assertEquals(listOf("Spring sale", 30.0, "https://ads.example.com/spring.mp4", 2, 1, 10.5, 2_500_000L),
                listOf(getTitle(), getDuration(), getResource(), getGivenAds(), getGivenBreaks(), getPlayhead(), getBitrate()))
            assertEquals(listOf("Yospace", "Yospace-3.6.7", "7.3.9"), listOf(getPlayerName(), getPlayerVersion(), getAdapterVersion()))
        }
        session.startAdvert(untitled)
        // Without an AdTitle property, the title is expected to join the identifier and media
        // identifier; an empty identifier gives null.
        assertEquals("ad-2_YO_summer", adapter.getTitle())
        assertNull(adapter.getResource())
        session.startAdvert(Advert("", "winter", 1_000.0))
        assertNull(adapter.getTitle())
    }

    @Test
    fun countsGivenBreaksOfTheFirstTypeWithAdverts() {
        val ad = listOf(untitled)
        val given = listOf(
            listOf(AdBreak(emptyList()), AdBreak(ad, type = BreakType.NONLINEAR), AdBreak(ad, type = BreakType.DISPLAY)),
            listOf(AdBreak(ad, type = BreakType.DISPLAY)),
            listOf(AdBreak(emptyList(), type = BreakType.DISPLAY))
        ).map { YospaceAdapter(Session(it)).getGivenBreaks() }
        assertEquals(listOf(1, 1, null), given)
    }

    @Test
    fun playheadFallsBackToTheAdsOwnClock() {
        adapter.videoAdapter = VideoAdapter(PlayerAdapter(playhead = 120.0))
        // The content playhead stays at 120, so the playhead is expected to come from the ad's
        // elapsed time: at least 0.3 s after 300 ms.
        session.startAdvert(titled)
        Thread.sleep(300)
        assertTrue(adapter.getPlayhead()!! >= 0.3)
    }
}
