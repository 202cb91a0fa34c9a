/*
 * Shared test helpers. startMain clears PipController's shared state and launches MainActivity, so
 * each test begins with a new player. idleUntil and idleFor move Robolectric's main looper;
 * wavServer serves a fixed silent WAV; play starts that stream on the shared player and returns
 * the request it made.
 */
package com.soldalix.app

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import app.pip.PipController
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Starts MainActivity from the manifest, as the app starts; the shared player of an earlier test goes first. */
fun startMain(): ActivityController<MainActivity> {
    // PipController's state outlives a test, so the old player is released and every field the
    // tests check is reset.
    PipController.player?.release()
    PipController.player = null
    PipController.views.clear()
    PipController.lastRebindTime = 0
    PipController.pipActive = false
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper in small steps, in real time too, until [done] holds; fails after [ms] ms. */
fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
    // Wall-clock time bounds the wait, because the player also loads on its own threads, outside
    // the looper.
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        // Each pass runs 10 ms of looper time, then sleeps 5 ms of real time so background threads
        // can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    assertTrue("condition not met within $ms ms", done())
}

/**
 * Runs everything due within ms of looper time.
 */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A local server answering every request with [seconds] of silent 8 kHz mono PCM WAV. */
fun wavServer(seconds: Int = 20): MockWebServer {
    // 8000 samples per second at 2 bytes each gives 16000 bytes per second; the default 20 s makes
    // 320000 data bytes after a 44-byte header.
    val data = 16000 * seconds
    val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
    return MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Every path gets the same body.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(wav))
        }
        start()
    }
}

/** Plays [server]'s stream on the shared player until it plays; returns the request it made. */
fun play(server: MockWebServer): RecordedRequest {
    val player = PipController.player!!
    // Robolectric's AudioTrack takes all audio at once; without it the player's clock is the looper's.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
    player.setMediaItem(MediaItem.fromUri(server.url("/a.wav").toString()))
    player.prepare()
    player.play()
    idleUntil { player.isPlaying() }
    // Waits up to 10 s for the request; the !! fails the test if none came.
    return server.takeRequest(10, TimeUnit.SECONDS)!!
}
