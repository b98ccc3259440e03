// The host app's part: it creates the adapter on a stand-in ad session, prints each ad event that the
// host receives, and plays one ad break through the session's callbacks, as the SDK would.
package example

import com.npaw.analytics.video.ads.PlayerAdapter
import com.npaw.analytics.video.ads.VideoAdapter
import com.npaw.yospace.YospaceAdapter
import com.yospace.admanagement.AdBreak
import com.yospace.admanagement.Advert
import com.yospace.admanagement.AnalyticEventObserver
import com.yospace.admanagement.LinearCreative
import com.yospace.admanagement.Property
import com.yospace.admanagement.Session
import com.yospace.admanagement.TrackingErrors

fun main() {
    val titled = Advert("ad-1", "spring", 30_000.0, listOf(Property("AdTitle", "Spring sale")),
        LinearCreative("https://ads.example.com/spring.mp4"))
    val untitled = Advert("ad-2", "summer", 1_000.0)
    val midroll = AdBreak(listOf(titled, untitled), "midroll")
    val session = Session(listOf(AdBreak(listOf(Advert("ad-0", "intro", 5_000.0)), "preroll"), midroll))
    val content = PlayerAdapter(playhead = 120.0, bitrate = 2_500_000)

    val adapter = YospaceAdapter(session)
    adapter.videoAdapter = VideoAdapter(content)
    adapter.eventListener = { event, values -> println("$event $values") }

    session.startBreak(midroll)
    session.startAdvert(titled)
    session.track("load")
    content.playhead = 127.5
    session.track("firstQuartile")
    session.track("pause")
    session.track("resume")
    adapter.fireBufferBegin()
    adapter.fireBufferEnd()
    content.playhead = 135.0
    session.track("midpoint")
    content.playhead = 142.5
    session.track("thirdQuartile")
    session.endAdvert()
    // No tracking quartiles: the timer fires them from the ad's own clock.
    session.startAdvert(untitled)
    Thread.sleep(1_200)
    session.endAdvert()
    session.endBreak()
    session.sessionError(AnalyticEventObserver.SessionError("manifest unavailable"))
    session.trackingError(TrackingErrors.Error("beacon refused"))
    adapter.unregisterListeners()
    println("bitrate ${adapter.getBitrate()}")
}
