// Stand-in for the analytics host's ad adapter base class: it keeps the ad's state and, in place of
// sending to the analytics service, reports each event to the listener that the host app sets.
package com.npaw.analytics.video.ads

import com.npaw.core.util.Chrono
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of an ad adapter on [player]. Each event goes to [eventListener] with the getters' values read at
 * that moment and the event's own params; it may be called from a timer's thread.
 */
open class AdAdapter<T>(var player: T?) {
    val adapterId = "AdAdapter@" + Integer.toHexString(hashCode())
    var videoAdapter: VideoAdapter? = null
    var eventListener: ((event: String, values: Map<String, Any?>) -> Unit)? = null
    val flags = Flags()
    val chronos = Chronos()
    val adChronos = AdChronos()

    enum class AdPosition { PRE, MID, POST, UNKNOWN }

    class Flags {
        val isStarted = AtomicBoolean()
        val isJoined = AtomicBoolean()
        val isPaused = AtomicBoolean()
        val isBuffering = AtomicBoolean()
    }

    class Chronos { val join = Chrono() }

    class AdChronos { val adViewability = Chrono() }

    open fun registerListeners() {}
    open fun unregisterListeners() {}

    open fun getPlayhead(): Double? = null
    open fun getPlayerName(): String? = null
    open fun getPlayerVersion(): String? = null
    open fun getAdapterVersion(): String? = null
    open fun getTitle(): String? = null
    open fun getDuration(): Double? = null
    open fun getResource(): String? = null
    open fun getPosition(): AdPosition = AdPosition.UNKNOWN
    open fun getGivenBreaks(): Int? = null
    open fun getGivenAds(): Int? = null

    open fun fireStart(params: MutableMap<String, String>? = null) {
        if (flags.isStarted.getAndSet(true)) return
        chronos.join.start()
        adChronos.adViewability.start()
        report("start", params)
    }

    fun fireJoin() {
        if (flags.isStarted.get() && !flags.isJoined.getAndSet(true)) {
            chronos.join.stop()
            report("join")
        }
    }

    open fun firePause(params: MutableMap<String, String>? = null) {
        if (flags.isStarted.get() && !flags.isPaused.getAndSet(true)) report("pause", params)
    }

    open fun fireResume(params: MutableMap<String, String>? = null) {
        if (flags.isStarted.get() && flags.isPaused.getAndSet(false)) report("resume", params)
    }

    open fun fireBufferBegin(convertFromSeek: Boolean? = false, params: MutableMap<String, String>? = null) {
        if (flags.isStarted.get() && !flags.isBuffering.getAndSet(true)) report("bufferBegin", params)
    }

    open fun fireBufferEnd(params: MutableMap<String, String>? = null) {
        if (flags.isStarted.get() && flags.isBuffering.getAndSet(false)) report("bufferEnd", params)
    }

    open fun fireStop(params: MutableMap<String, String>? = null) {
        if (!flags.isStarted.get()) return
        report("stop", params)
        listOf(flags.isStarted, flags.isJoined, flags.isPaused, flags.isBuffering).forEach { it.set(false) }
        chronos.join.reset()
        adChronos.adViewability.reset()
    }

    /** Reports a quartile of a started ad. */
    fun fireQuartile(quartile: Int) {
        if (flags.isStarted.get()) report("quartile", mapOf("quartile" to quartile))
    }

    fun fireError() = report("error")
    fun fireAdBreakStart() = report("adBreakStart")
    fun fireAdBreakStop() = report("adBreakStop")

    private fun report(event: String, params: Map<String, Any?>? = null) = eventListener?.invoke(event, mapOf(
        "title" to getTitle(), "duration" to getDuration(), "resource" to getResource(),
        "position" to getPosition(), "playhead" to getPlayhead(), "givenAds" to getGivenAds(),
        "givenBreaks" to getGivenBreaks(), "playerName" to getPlayerName(),
        "playerVersion" to getPlayerVersion(), "adapterVersion" to getAdapterVersion()
    ) + params.orEmpty())
}

/** The host's adapter of the content video, set by the host app. */
class VideoAdapter(val playerAdapter: PlayerAdapter?)

/** The content player: its [playhead] in seconds and [bitrate]. */
class PlayerAdapter(var playhead: Double? = null, var bitrate: Long? = null)
