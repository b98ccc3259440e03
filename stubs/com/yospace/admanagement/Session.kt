// Stand-in for the ad-insertion SDK's session and the types that the adapter reads. It plays no stream:
// the host app or a test plays the SDK's part through the members that send the callbacks.
package com.yospace.admanagement

/** A stream's ad session with its [adBreaks]; its callbacks go to each observer added. */
class Session(private val adBreaks: List<AdBreak>) {
    private val observers = mutableListOf<AnalyticEventObserver>()
    private var currentAdBreak: AdBreak? = null
    private var currentAdvert: Advert? = null

    fun addAnalyticObserver(observer: AnalyticEventObserver) = observers.add(observer)
    fun removeAnalyticObserver(observer: AnalyticEventObserver) = observers.remove(observer)
    fun getAdBreaks(type: AdBreak.BreakType) = adBreaks.filter { it.type == type }
    fun getCurrentAdBreak() = currentAdBreak
    fun getCurrentAdvert() = currentAdvert

    // The SDK's part: these set what plays now and send its callbacks.
    fun startBreak(adBreak: AdBreak?) { currentAdBreak = adBreak; send { onAdvertBreakStart(adBreak, it) } }
    fun endBreak() { send { onAdvertBreakEnd(it) }; currentAdBreak = null }
    fun startAdvert(advert: Advert) { currentAdvert = advert; send { onAdvertStart(advert, it) } }
    fun endAdvert() { send { onAdvertEnd(it) }; currentAdvert = null }
    fun track(event: String) = send { onTrackingEvent(event, it) }
    fun sessionError(error: AnalyticEventObserver.SessionError) = send { onSessionError(error, it) }
    fun trackingError(error: TrackingErrors.Error) = send { onTrackingError(error, it) }

    private fun send(callback: AnalyticEventObserver.(Session) -> Unit) = observers.toList().forEach { it.callback(this) }
}

/** An ad break at [position] ("preroll", "midroll", "postroll") with its [adverts]. */
class AdBreak(val adverts: List<Advert>, val position: String? = null, val type: BreakType = BreakType.LINEAR) {
    enum class BreakType { LINEAR, NONLINEAR, DISPLAY }
}

/** An advert; [duration] in ms. */
class Advert(
    val identifier: String,
    val mediaIdentifier: String,
    val duration: Double,
    val properties: List<Property> = emptyList(),
    val linearCreative: LinearCreative? = null
)

class Property(val name: String, val value: String)

class LinearCreative(private val mAssetUri: String)

class TrackingErrors {
    /** A tracking beacon that could not be sent. */
    data class Error(val message: String)
}

/** The session's callbacks. */
interface AnalyticEventObserver {
    fun onAdvertBreakStart(adBreak: AdBreak?, session: Session)
    fun onAdvertBreakEnd(session: Session)
    fun onAdvertStart(advert: Advert, session: Session)
    fun onAdvertEnd(session: Session)
    fun onAnalyticUpdate(session: Session)
    fun onEarlyReturn(adBreak: AdBreak, session: Session)
    fun onSessionError(error: SessionError?, session: Session)
    fun onTrackingError(error: TrackingErrors.Error, session: Session)
    fun onTrackingEvent(event: String, session: Session)

    data class SessionError(val message: String)
}
