// Stand-in for Pulpwave's update server at https://app.example/, which can't be had here. It
// serves release.json, built from the APK file it is given and the version it is told, and
// download.php, that file's bytes: only what AppUpdater asks for. It listens on 127.0.0.1:443;
// the tests' hosts file (src/test/resources/hosts) points app.example there.
package no.alromex.pulpwave.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ReleaseServer(private val apk: File, private val versionCode: Int, private val versionName: String) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/release.json") { exchange ->
            val bytes = apk.readBytes()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            send(exchange, """{"versionCode":$versionCode,"versionName":"$versionName","sha256":"$sha256","bytes":${bytes.size}}""".toByteArray())
        }
        server.createContext("/download.php") { exchange -> send(exchange, apk.readBytes()) }
        server.start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** A key pair for app.example made by the JDK's keytool; clients trust it through this context too. */
        val tls: SSLContext by lazy {
            val store = File.createTempFile("app.example", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "app.example",
                "-keyalg", "RSA", "-dname", "CN=app.example", "-ext", "SAN=dns:app.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "stand-in", "-keypass", "stand-in"
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.bufferedReader().readText()
            check(keytool.waitFor() == 0) { output }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance("SunX509").apply { init(keys, "stand-in".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                    null
                )
            }
        }
    }
}
