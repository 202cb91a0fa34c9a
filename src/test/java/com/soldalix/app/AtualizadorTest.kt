/*
 * Calls the "soldalix/atualizacao" channel as the Dart side does, against an HTTPS MockWebServer
 * whose self-made certificate the JVM is told to trust. instalar runs the install call and idles
 * until the reply arrives. The tests cover unknown methods, rejected URLs, a missing install
 * permission, a full download that opens the installer, and failed downloads.
 */
package com.soldalix.app

import android.content.Intent
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import kotlin.random.Random

/** The update channel as the Dart side calls it; get.updates.example is this machine (src/test/resources/hosts). */
@RunWith(RobolectricTestRunner::class)
class AtualizadorTest {
    private val activity = startMain().get()
    private val server = MockWebServer()
    /**
     * The path the download must write and the installer must be given.
     */
    private val apk = File(activity.cacheDir, "atualizacao/soldalix-celular.apk")

    init {
        // The certificate names the update host, so hostname checks pass on connections to it.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("get.updates.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // The JVM trusts the server's certificate before Atualizador builds its client.
        val trustStore = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", certificate.certificate)
            trustStore.outputStream().use { store(it, "senha".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "senha")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The download answers later, so the reply is awaited while the looper runs.
     */
    private fun instalar(url: String = "https://get.updates.example:${server.port}/a.apk") =
        activity.flutterEngine.dartExecutor.invoke("soldalix/atualizacao", "instalar", mapOf("url" to url)).also { reply -> idleUntil { reply.done } }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Any method other than "instalar" answers notImplemented.
        assertEquals("notImplemented", activity.flutterEngine.dartExecutor.invoke("soldalix/atualizacao", "versao").error)
    }

    @Test
    fun urlOffTheHttpsUpdateHostIsRefusedBeforeAnyFile() {
        // Plain http, another host, an empty string and a malformed URL each answer "url"; the URL
        // is the assertion message.
        for (url in listOf("http://get.updates.example/a.apk", "https://other.example/a.apk", "", "https://get updates")) {
            assertEquals(url, "url", activity.flutterEngine.dartExecutor.invoke("soldalix/atualizacao", "instalar", mapOf("url" to url)).error)
        }
        // A refused URL never creates the download folder.
        assertFalse(File(activity.cacheDir, "atualizacao").exists())
    }

    @Test
    fun withoutInstallPermissionOpensTheSettingsScreen() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // Without the permission the answer is "permissao", the app-sources settings screen opens
        // for this package, and the server sees no request.
        assertEquals("permissao", instalar().value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.soldalix.app", settings.dataString)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun downloadsTheApkWithProgressAndOpensTheInstaller() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The random body lets the saved file be compared byte for byte.
        val bytes = Random.nextBytes(300_000)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        assertEquals("instalador", instalar().value)
        assertArrayEquals(bytes, apk.readBytes())
        // Progress goes to Dart through invokeMethod, which the stub records in sent; "total" is
        // the body length as a Long.
        val progress = activity.flutterEngine.dartExecutor.sent.first { it.first == "soldalix/atualizacao" && it.second == "progresso" }
        assertEquals(bytes.size.toLong(), (progress.third as Map<*, *>)["total"])
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI with read permission granted, not a file path.
        assertEquals("content://com.soldalix.app.atualizacao/atualizacao/soldalix-celular.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedDownloadsAnswerErrors() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // An earlier APK must survive a failed download unchanged.
        apk.parentFile!!.mkdirs()
        apk.writeText("anterior")
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("http_404", instalar().error)
        assertEquals("anterior", apk.readText())
        // Redirects are not followed, so a download cannot leave the checked host.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://other.example/a.apk"))
        assertEquals("http_302", instalar().error)
        // A connection cut partway through the body answers "falhou".
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(300_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertEquals("falhou", instalar().error)
    }
}
