/*
 * Turns Yospace session analytic callbacks into the ad adapter's lifecycle calls and works out the
 * ad playhead and quartiles, which the session does not supply directly. The observer is attached
 * to the session at construction through registerListeners and detached in unregisterListeners.
 * fireStart records the content player's playhead at ad start and restarts playheadTracker;
 * getPlayhead prefers the content playhead minus that position, otherwise tracker time minus join
 * time. A 200 ms timer created on each fresh start compares playhead to duration, sharing
 * nextQuartileToFire with the tracking-event path so each quartile fires once per ad and in order;
 * fireStop resets the counter.
 */
package com.npaw.yospace

import com.npaw.analytics.utils.Log
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.util.Chrono
import com.npaw.core.util.Timer
import com.yospace.admanagement.AdBreak
import com.yospace.admanagement.Advert
import com.yospace.admanagement.AnalyticEventObserver
import com.yospace.admanagement.Session
import com.yospace.admanagement.TrackingErrors
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Adapter for Yospace
 */
open class YospaceAdapter(player: Session) :
    AdAdapter<Session>(player) {

    /**
     * Elapsed ad time in milliseconds. It is paused and resumed on buffer and pause transitions,
     * reset and started on a fresh ad start, and stopped on a real stop.
     */
    protected var playheadTracker : Chrono = Chrono()
    /**
     * Content playhead when the current ad started. It stays null until a start where the content
     * playhead was not -1.0.
     */
    protected var adStartPlayheadPosition : Double? = null

    /**
     * Next quartile (1 to 3) to report. It is read and advanced by both tracking events and the
     * quartile timer, so whichever reaches a quartile first fires it and the other skips it.
     */
    private var nextQuartileToFire = 1
    private var quartilesTimer: Timer? = null
    /**
     * Raw break position from the latest break start, mapped by getPosition. A null break stores
     * null, which maps to UNKNOWN.
     */
    var position: String? = "unknown"

    val observer = object : AnalyticEventObserver {
        override fun onAdvertBreakStart(adBreak: AdBreak?, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onAdvertBreakStart")
            position = adBreak?.position
            fireAdBreakStart()
        }

        override fun onAdvertBreakEnd(session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onAdvertBreakEnd")
            fireAdBreakStop()
        }

        override fun onAdvertStart(advert: Advert, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onAdvertStart")
            // The fireStart override only joins, records the playhead and starts the quartile
            // timer when isStarted turns from false to true, so a later "load" event for the same
            // ad does not redo that setup.
            fireStart()
        }

        override fun onAdvertEnd(session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onAdvertEnd")
            fireStop()
        }

        override fun onAnalyticUpdate(session: Session) {
            //The Analytic object has been updated. You may wish to update accordingly.
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onAnalyticUpdate")
        }

        override fun onEarlyReturn(adBreak: AdBreak, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onEarlyReturn")
        }

        override fun onSessionError(error: AnalyticEventObserver.SessionError?, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onSessionError")
            // Session errors are reported, while tracking-beacon errors below are only logged.
            fireError()
        }

        override fun onTrackingError(error: TrackingErrors.Error, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onTrackingError $error")
            //Error occurred sending a tracking beacon
        }

        override fun onTrackingEvent(event: String, session: Session) {
            Log.analytics.debug("[$adapterId | YospaceAdapter] Event detected: onTrackingEvent[$event]")

            // Any event name not listed here is ignored.
            when(event) {
                "resume" -> {
                    fireResume()
                }
                "pause" -> {
                    firePause()
                }
                "load" -> {
                    fireStart()
                }
                "firstQuartile" -> {
                    // Example: if the timer already fired quartile 1, the counter is 2 and this
                    // event is dropped; a midpoint arriving while the counter is still 1 is
                    // dropped too.
                    if(nextQuartileToFire == 1) {
                        fireQuartile(nextQuartileToFire++)
                    }
                }
                "midpoint" -> {
                    if(nextQuartileToFire == 2) {
                        fireQuartile(nextQuartileToFire++)
                    }
                }
                "thirdQuartile" -> {
                    if(nextQuartileToFire == 3) {
                        fireQuartile(nextQuartileToFire++)
                    }
                }
            }
        }
    }

    /**
     * Property initializers run in declaration order before this block, so observer already exists
     * when it is registered here.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addAnalyticObserver(observer)
    }

    override fun unregisterListeners() {
        player?.removeAnalyticObserver(observer)
        // Stops the quartile timer so it no longer ticks after the observer is detached.
        quartilesTimer?.destroy()
        super.unregisterListeners()
    }

    private fun initQuartileTimer() {
        // Destroying the old timer first keeps at most one timer driving quartiles.
        quartilesTimer?.destroy()

        quartilesTimer = Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(diffTime: Long) {
                // A tick is skipped while there is no duration or playhead.
                val adDuration = getDuration() ?: return
                val playhead = getPlayhead() ?: return

                // Check if should update quartiles
                val currentRelativeTime = playhead / adDuration
                // Example: with a 30 s duration and a 15.2 s playhead the ratio is about 0.507;
                // with the counter at 2 the threshold is 0.5, so quartile 2 fires and the counter
                // becomes 3. At most one quartile fires per tick.
                val nextQuartileRelativeTime = nextQuartileToFire / 4.0

                if (nextQuartileToFire <= 3 && currentRelativeTime >= nextQuartileRelativeTime) {
                    fireQuartile(nextQuartileToFire++)
                }
            }
        }, 200)

        quartilesTimer?.start()
    }

    override fun getPlayhead(): Double? {
        // The join delta is clamped at 0 before it is subtracted from tracker time.
        val joinTime = Math.max(chronos.join.getDeltaTime(reset = false), 0L)

        // Example: the ad started at 120.0 and the content playhead is now 127.5, giving 7.5. A
        // negative difference or a missing position falls back to (tracker ms minus join ms) /
        // 1000.
        val playhead = adStartPlayheadPosition?.let { adStartPlayheadPosition ->
            (this.videoAdapter?.playerAdapter?.playhead)?.minus(adStartPlayheadPosition)?.takeIf { it >= 0.0 }
                ?: ((playheadTracker.getDeltaTime(reset = false) - joinTime) / 1000.0)
        } ?: ((playheadTracker.getDeltaTime(reset = false) - joinTime) / 1000.0)

        // The result is rounded to 3 decimals with HALF_EVEN. If it is not positive, the ad
        // viewability chrono in seconds is used, then 0.0, so this never returns null.
        return BigDecimal(playhead).setScale(3, RoundingMode.HALF_EVEN).toDouble().takeIf { it > 0.0 }
            ?: (adChronos.adViewability.getDeltaTime(reset = false) / 1000.0).takeIf { it > 0.0 }
            ?: 0.0
    }

    override fun fireBufferBegin(convertFromSeek: Boolean?, params: MutableMap<String, String>?) {
        // The flag is read before and after the super call so the tracker pauses only on a real
        // not-buffering to buffering change, never twice.
        val wasAlreadyBuffering = this.flags.isBuffering.get()
        super.fireBufferBegin(convertFromSeek, params)
        if (!wasAlreadyBuffering && this.flags.isBuffering.get()) {
            playheadTracker.pause()
        }
    }

    override fun fireBufferEnd(params: MutableMap<String, String>?) {
        val wasAlreadyBuffering = this.flags.isBuffering.get()
        super.fireBufferEnd(params)
        // The tracker resumes only when buffering actually ends, mirroring fireBufferBegin.
        if (wasAlreadyBuffering && !this.flags.isBuffering.get()) {
            playheadTracker.resume()
        }
    }

    override fun firePause(params: MutableMap<String, String>?) {
        val wasAlreadyPaused = this.flags.isPaused.get()
        super.firePause(params)
        // This uses the same transition check as buffering, so repeated pause events do not pause
        // the tracker again.
        if (!wasAlreadyPaused && this.flags.isPaused.get()) {
            playheadTracker.pause()
        }
    }

    override fun fireResume(params: MutableMap<String, String>?) {
        val wasAlreadyPaused = this.flags.isPaused.get()
        super.fireResume(params)
        if (wasAlreadyPaused && !this.flags.isPaused.get()) {
            this.playheadTracker.resume()
        }
    }

    override fun fireStart(params: MutableMap<String, String>?) {
        val wasAlreadyStarted = this.flags.isStarted.get()
        super.fireStart(params)
        if (!wasAlreadyStarted && this.flags.isStarted.get()) {
            this.fireJoin()

            // A -1.0 content playhead leaves adStartPlayheadPosition and the tracker untouched,
            // but the quartile timer still starts below.
            if (this.videoAdapter?.playerAdapter?.playhead != -1.0) {
                adStartPlayheadPosition = this.videoAdapter?.playerAdapter?.playhead
                this.playheadTracker.reset()
                this.playheadTracker.start()
            }

            initQuartileTimer()
        }
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        val wasAlreadyAdStarted = this.flags.isStarted.get()
        super.fireStop(params)
        // This runs only on a real started-to-stopped change: the tracker stops, the timer is
        // destroyed, and the counter resets so the next ad starts at quartile 1.
        if (wasAlreadyAdStarted && !this.flags.isStarted.get()) {
            this.playheadTracker.stop()
            quartilesTimer?.destroy()
            nextQuartileToFire = 1
        }
    }

    // Getters
    override fun getPlayerName(): String? {
        return "Yospace"
    }

    override fun getTitle(): String? {
        // The AdTitle property is used first. Otherwise both identifiers must be non-empty, so
        // identifier "a1" and media identifier "m9" give "a1_YO_m9". With no current ad the result
        // is null.
        return this.getCurrentAd()?.properties?.firstOrNull { it.name == "AdTitle" }?.value
            ?: this.getCurrentAd().takeIf {
                it?.identifier != "" && it?.mediaIdentifier != ""
            }?.let { "${it.identifier}_YO_${it.mediaIdentifier}" }
    }

    /**
     * Counts breaks that hold at least one advert, trying LINEAR, then NONLINEAR, then DISPLAY,
     * and returns the first positive count. It returns null if all three counts are zero or
     * unavailable.
     */
    override fun getGivenBreaks(): Int? =
        this.player?.getAdBreaks(AdBreak.BreakType.LINEAR)?.filter { it.adverts?.size ?: 0 > 0 }?.size?.takeIf { it > 0 }
            ?: this.player?.getAdBreaks(AdBreak.BreakType.NONLINEAR)?.filter { it.adverts?.size ?: 0 > 0 }?.size?.takeIf { it > 0 }
            ?: this.player?.getAdBreaks(AdBreak.BreakType.DISPLAY)?.filter { it.adverts?.size ?: 0 > 0 }?.size?.takeIf { it > 0 }

    override fun getGivenAds(): Int? {
        return this.getCurrentBreak()?.adverts?.size
    }

    override fun getPlayerVersion(): String {
        return getPlayerName()+ "-3.6.7"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getDuration(): Double? {
        // The advert duration is divided by 1000. The quartile timer divides the playhead by this
        // value.
        return this.getCurrentAd()?.duration?.div(1000)
    }

    override fun getResource(): String? {
        return this.getLinearCreativeAssetUri()
    }

    fun getBitrate(): Long? {
        return videoAdapter?.playerAdapter?.bitrate
    }

    override fun getPosition(): AdPosition {
        // Unknown strings and a null position both map to UNKNOWN.
        return position?.let { position ->
            when (position) {
                "preroll" -> AdPosition.PRE
                "midroll" -> AdPosition.MID
                "postroll" -> AdPosition.POST
                else -> AdPosition.UNKNOWN
            }
        } ?: AdPosition.UNKNOWN
    }

    private fun getCurrentAd(): Advert? {
        return player?.getCurrentAdvert()
    }

    private fun getCurrentBreak(): AdBreak? {
        return player?.getCurrentAdBreak()
    }

    /**
     * Returns The uri to the creative the ad is for
     */
    private fun getLinearCreativeAssetUri(): String? {
        try {
            getCurrentAd()?.linearCreative?.let {
                // mAssetUri is read by reflection. Any exception, such as a missing field or
                // denied access, is caught and gives null.
                val privateField = it.javaClass.getDeclaredField("mAssetUri")
                privateField.isAccessible = true
                return privateField.get(it) as? String
            }
        } catch (e: Exception) {
             // Reflection failed, no asset uri available
        }
        // Also reached when there is no current ad or no linear creative.
        return null
    }
}
