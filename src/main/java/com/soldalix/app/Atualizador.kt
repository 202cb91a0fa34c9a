/*
 * Handles an in-app update request from Flutter. The channel handler checks the URL and the
 * install permission, then downloads the APK on a worker thread and hands it to the system
 * installer. Replies and progress events from the worker thread are posted through a main-looper
 * Handler, because Flutter channel results and invokeMethod calls must run on the platform thread.
 * Each call gets one reply: the "url" error, "permissao", an "http_<code>" error, "falhou" or
 * "instalador".
 */
package com.soldalix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Atualização in-app pelo canal `soldalix/atualizacao`:
 *   instalar(url) → baixa o APK para o cache e abre o instalador do sistema
 *                   (via FileProvider).
 */
object Atualizador {

    private const val CANAL = "soldalix/atualizacao"

    /** Registra o MethodChannel de atualização. */
    @JvmStatic
    fun registrar(messenger: BinaryMessenger, ctx: Context) {
        val canal = MethodChannel(messenger, CANAL)
        val main = Handler(Looper.getMainLooper())
        canal.setMethodCallHandler { call, result ->
            when (call.method) {
                "instalar" -> {
                    // A missing url argument becomes an empty string. An empty string has no https
                    // scheme, so the call is rejected with the "url" error.
                    val url = call.argument<String>("url").orEmpty()
                    instalar(ctx, url, canal, main, result)
                }
                "disponivel" -> result.success(true)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Baixa o APK para `cacheDir/atualizacao/` e abre o instalador do
     * sistema. Progresso é reportado periodicamente via `progresso`
     * (baixado/total em bytes); ao abrir o instalador, `instalador`.
     *
     * A URL é restrita a HTTPS + host oficial.
     */
    private fun instalar(
        ctx: Context, url: String, canal: MethodChannel,
        main: Handler, result: MethodChannel.Result,
    ) {
        // Valida URL: HTTPS + host oficial. Rejeita antes de qualquer I/O.
        val uri = try { URI(url) } catch (_: Exception) { null }
        // A URI that fails to parse becomes null and fails this check. The scheme and host are
        // compared case-insensitively, so an uppercase scheme or host still passes, while http or
        // any other host fails.
        val ok = uri != null &&
            "https".equals(uri.scheme, ignoreCase = true) &&
            "get.updates.example".equals(uri.host, ignoreCase = true)
        if (!ok) {
            result.error("url", "url", null)
            return
        }

        // Android 8+: sem permissão para instalar apps desconhecidos, abre a
        // tela de ajuste e devolve "permissao".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If the settings screen fails to open, the error is ignored, so the reply is
                // "permissao" either way.
                try { ctx.startActivity(settings) } catch (_: Exception) {}
                result.success("permissao")
                return
            }
        }

        // Network and file I/O run on a new plain thread for each call, keeping them off the main
        // thread.
        Thread {
            val pasta = File(ctx.cacheDir, "atualizacao")
            pasta.mkdirs()
            // FileOutputStream truncates the file, so each download replaces the previous APK at
            // this fixed path.
            val apk = File(pasta, "soldalix-celular.apk")
            try {
                val builder = OkHttpClient.Builder()
                val unit = TimeUnit.SECONDS
                builder.connectTimeout(20L, unit)
                builder.readTimeout(60L, unit)
                // With redirects turned off, a 3xx answer is not successful and ends as an
                // "http_3xx" error, so the download never leaves the validated host.
                builder.followRedirects(false)
                val client = builder.build()
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)
                val request = requestBuilder.build()
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        main.post { result.error("http_${response.code}", null, null) }
                        // This returns from the thread lambda, and use still closes the response.
                        return@Thread
                    }
                    // OkHttp returns -1 when the server sends no length, so in that case Dart
                    // receives a total of -1.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(apk).use { output ->
                            val buffer = ByteArray(65536)
                            var baixado = 0L
                            // Because ultimoAviso starts at 0, the first chunk always reports,
                            // since the clock is far past 300 ms. After that, a report comes only
                            // when more than 300 ms have passed. For example, chunks at t, t+100
                            // and t+350 give reports at t and t+350.
                            var ultimoAviso = 0L
                            while (true) {
                                val lidos = input.read(buffer)
                                if (lidos < 0) break
                                output.write(buffer, 0, lidos)
                                baixado += lidos
                                val agora = System.currentTimeMillis()
                                // Limita os avisos de progresso a um a cada 300 ms.
                                if (agora - ultimoAviso > 300L) {
                                    // The count is copied into a val so the posted lambda sends
                                    // the value at this moment and not a later one from the
                                    // captured var.
                                    val atual = baixado
                                    main.post {
                                        canal.invokeMethod(
                                            "progresso",
                                            mapOf("baixado" to atual, "total" to total),
                                            null
                                        )
                                    }
                                    ultimoAviso = agora
                                }
                            }
                        }
                    }
                }
                // The authority must match a FileProvider declared for the app. Otherwise
                // getUriForFile throws and the catch replies "falhou".
                val apkUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".atualizacao", apk)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK lets the installer start from a non-activity context. The read grant
                // lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(intent)
                main.post { result.success("instalador") }
            } catch (_: Exception) {
                // Any exception, whether from I/O, the FileProvider or the installer launch, gives
                // the same "falhou" code with no message.
                main.post { result.error("falhou", null, null) }
            }
        }.start()
    }
}
