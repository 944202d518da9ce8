/*
 * Tests WeaveHandler against a releases stub that each test instance starts on a free port, after
 * wiping ~/.weave and pointing the weave.api property at it. Each jar holds its version as text,
 * so reading a local jar shows which release was copied. The tests check numeric version order
 * (v1.10.0 above v1.9.0), that no download happens when an equal version is local, and that a tag
 * escaping .weave is refused.
 */
package com.gitlab.lanrenor.weavediagnose

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import stubs.startReleasesStub

class WeaveHandlerTest {
    private val weave = File(HOME, ".weave")
    private val releases = createTempDirectory().toFile()
    private val stub = startReleasesStub(releases, 0)

    private fun File.jar(version: String, bytes: String = version) =
        File(this, "Weave-Loader-$version.jar").apply { parentFile.mkdirs(); writeText(bytes) }

    private fun local(version: String) = File(weave, "Weave-Loader-$version.jar").readText()

    @BeforeTest
    fun setUp() {
        weave.deleteRecursively()
        // This is reset before each test because releaseTagLeadingOutOfWeaveDirectoryIsRefused
        // points the property at another server.
        System.setProperty("weave.api", "http://localhost:${stub.address.port}")
    }

    @AfterTest
    fun tearDown() {
        stub.stop(0)
        releases.deleteRecursively()
    }

    @Test
    fun updateDownloadsTheNewestReleaseWhenNoLocalJarIsAsNew() {
        releases.jar("v1.0.0")
        releases.jar("v1.9.0")
        WeaveHandler.updateJar()
        assertEquals("v1.9.0", local("v1.9.0"))

        releases.jar("v1.10.0")
        WeaveHandler.updateJar()
        assertEquals("v1.10.0", local("v1.10.0"))

        // The server bytes change, but local v1.10.0 already matches, so the old contents must
        // remain.
        releases.jar("v1.10.0", "changed")
        WeaveHandler.updateJar()
        assertEquals("v1.10.0", local("v1.10.0"), "up to date: nothing is downloaded")

        weave.deleteRecursively()
        // A local jar without a version in its name does not count as current, so v1.10.0 is
        // fetched again, this time with the changed bytes.
        weave.jar("unknown")
        WeaveHandler.updateJar()
        assertEquals("changed", local("v1.10.0"))
    }

    @Test
    fun getJarFindsTheNewestLocalJar() {
        assertNull(WeaveHandler.getJar())
        listOf("v1.0.0", "v1.10.0", "v1.9.0").forEach { weave.jar(it) }
        File(weave, "notes.txt").writeText("")
        assertEquals("Weave-Loader-v1.10.0.jar", WeaveHandler.getJar()?.name)
        // notes.txt is left out of the count.
        assertEquals(3, WeaveHandler.listJar().size)
    }

    @Test
    fun releaseTagLeadingOutOfWeaveDirectoryIsRefused() {
        val api = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        api.createContext("/") {
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { out -> out.write("""[{"tag_name":"../x","assets":[{"browser_download_url":""}]}]""".toByteArray()) }
        }
        api.start()
        System.setProperty("weave.api", "http://localhost:${api.address.port}")
        try {
            assertFailsWith<IllegalArgumentException> { WeaveHandler.updateJar() }
        } finally {
            api.stop(0)
        }
    }
}
