// Stand-in for the GitHub releases API, for tests and tries on this machine: serves the files
// Weave-Loader-vX.Y.Z.jar of one folder as releases, newest first, and each file's bytes.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

private val jarName = "Weave-Loader-(v(\\d+)\\.(\\d+)\\.(\\d+))\\.jar".toRegex()

fun startReleasesStub(folder: File, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/repos/weave-mc/weave-loader/releases") { exchange ->
        val releases = folder.listFiles().orEmpty().mapNotNull { jarName.matchEntire(it.name) }
            .sortedByDescending { it.groupValues.drop(2).fold(0L) { sum, part -> sum * 100000 + part.toLong() } }
            .map { mapOf("tag_name" to it.groupValues[1], "assets" to listOf(mapOf(
                "browser_download_url" to "http://localhost:${server.address.port}/download/${it.value}"))) }
        // Sends every release on one page with only tag_name and download URLs, unlike GitHub,
        // which pages results (30 by default) and adds many more fields.
        exchange.reply(Gson().toJson(releases).toByteArray())
    }
    server.createContext("/download/") { exchange ->
        exchange.reply(File(folder, exchange.requestURI.path.substringAfterLast('/')).readBytes())
    }
    server.start()
    return server
}

private fun HttpExchange.reply(body: ByteArray) {
    sendResponseHeaders(200, body.size.toLong())
    responseBody.use { it.write(body) }
}

fun main(args: Array<String>) {
    val server = startReleasesStub(File(args[0]), args[1].toInt())
    println("Releases stand-in on http://localhost:${server.address.port}")
}
