/*
 * Checks the app's start: MainActivity launches, its PiP event stream is registered, and the
 * update channel answers "disponivel" with true.
 */
package com.soldalix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: Robolectric launches MainActivity from the manifest; the Dart side asks the update channel. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startAnswersDisponivel() {
        val activity = startMain().get()
        val events = ArrayList<Any?>()
        // listen uses getValue, so it throws if the PiP stream handler was not registered at
        // start.
        activity.flutterEngine.dartExecutor.listen("soldalix/pip") { events.add(it) }
        val reply = activity.flutterEngine.dartExecutor.invoke("soldalix/atualizacao", "disponivel")
        println("soldalix/atualizacao disponivel -> ${reply.value}")
        assertEquals(true, reply.value)
    }
}
