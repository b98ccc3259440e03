// Stand-in for the analytics host's chrono and timer.
package com.npaw.core.util

import kotlin.concurrent.fixedRateTimer

/** Real elapsed time in ms between [start] and [stop] or now; paused time is not counted. */
class Chrono {
    private var startTime: Long? = null
    private var stopTime: Long? = null
    private var pausedAt: Long? = null
    private var pausedTime = 0L

    fun start() {
        reset()
        startTime = System.currentTimeMillis()
    }

    fun stop() {
        stopTime = System.currentTimeMillis()
    }

    fun pause() {
        if (startTime != null && pausedAt == null) pausedAt = System.currentTimeMillis()
    }

    fun resume() {
        pausedAt?.let { pausedTime += System.currentTimeMillis() - it }
        pausedAt = null
    }

    fun reset() {
        startTime = null
        stopTime = null
        pausedAt = null
        pausedTime = 0L
    }

    /** The elapsed ms, or -1 before a start; [reset] also resets the chrono. */
    fun getDeltaTime(reset: Boolean): Long {
        val start = startTime ?: return -1
        val delta = (pausedAt ?: stopTime ?: System.currentTimeMillis()) - start - pausedTime
        if (reset) this.reset()
        return delta
    }
}

/** Calls [listener] every [interval] ms on a daemon thread, from [start] until [destroy]. */
class Timer(private val listener: TimerEventListener, private val interval: Long) {
    private var timer: java.util.Timer? = null

    interface TimerEventListener {
        /** [diffTime]: the ms since the previous call. */
        fun onTimerEvent(diffTime: Long)
    }

    fun start() {
        var last = System.currentTimeMillis()
        timer = fixedRateTimer(daemon = true, initialDelay = interval, period = interval) {
            val now = System.currentTimeMillis()
            listener.onTimerEvent(now - last)
            last = now
        }
    }

    fun destroy() {
        timer?.cancel()
    }
}
