/*
 * Keeps Weave loader jars in the .weave folder under HOME in step with the newest release listed
 * by the GitHub releases API. updateJar fetches the latest tag and download URL, scans the local
 * jars, picks the highest version by comparing digit-padded strings, and downloads when no
 * matching jar exists or the tag differs. It can first ask the user through a Swing dialog. getJar
 * repeats the same scan without network access and returns the best jar or null.
 */
package com.gitlab.lanrenor.weavediagnose

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.swing.JOptionPane

object WeaveHandler {
    private val weaveDirectory = "$HOME/.weave"
    private val weaveJarRegex = "Weave-Loader-v\\d+\\.\\d+\\.\\d+\\.jar".toRegex()

    /**
     * Treats element 0 of the releases array as the latest release and takes only its first
     * asset's URL; an empty array or asset list throws. The weave.api system property replaces the
     * base URL.
     */
    private fun fetchApi(): Pair<String, String> {
        val url = URL("${System.getProperty("weave.api", "https://api.github.com")}/repos/weave-mc/weave-loader/releases")

        val response = (url.openConnection() as HttpURLConnection).inputStream.bufferedReader().use { it.readText() }
        val json = JSON_PARSER.parse(response).asJsonArray

        val latestRelease = json[0].asJsonObject
        val latestVersion = latestRelease["tag_name"].asString
        val downloadUrl = latestRelease["assets"].asJsonArray[0].asJsonObject["browser_download_url"].asString

        return latestVersion to downloadUrl
    }

    private fun downloadWeave(latestReleaseVersion: String, downloadUrl: String) {
        val jarFile = File("$weaveDirectory/Weave-Loader-$latestReleaseVersion.jar")
        // The tag becomes part of the file name, so a tag containing a path separator would put
        // the jar outside the directory; that case fails with IllegalArgumentException.
        require(jarFile.canonicalFile.parentFile == File(weaveDirectory).canonicalFile) {
            "Invalid Weave release version: $latestReleaseVersion"
        }
        // Any jar with the same name is replaced rather than reused.
        if (jarFile.exists()) {
            jarFile.delete()
        }
        jarFile.parentFile.mkdirs()
        jarFile.createNewFile()

        val connection = URL(downloadUrl).openConnection() as HttpURLConnection
        val inputStream = connection.inputStream
        val outputStream = FileOutputStream(jarFile)

        // Both streams are closed even if copying throws.
        inputStream.use { input -> outputStream.use { input.copyTo(it) } }

        println("Downloaded Weave jar: ${jarFile.canonicalPath}")
    }

    /**
     * Pads each digit run to nine places so string order matches numeric order, e.g. 1.10.0
     * becomes 000000001.000000010.000000000, which sorts above 1.9.0.
     */
    private fun String.padNumbers() = replace("\\d+".toRegex()) { it.value.padStart(9, '0') }

    /**
     * Returns every .jar file, not only loader jars, and an empty list when the directory is
     * missing.
     */
    fun listJar() = File(weaveDirectory).listFiles { _, name -> name.endsWith(".jar") }?.toList() ?: emptyList()

    fun updateJar(promptUpdate: Boolean = false) {
        val (latestReleaseVersion, downloadUrl) = fetchApi()
        val jars = listJar()
        if (jars.isEmpty()) {
            downloadWeave(latestReleaseVersion, downloadUrl)
        } else {
            var latestJarVersion = ""
            var latestJarFile: File? = null
            jars.forEach {
                // Keeps the leading v so the result compares directly with the tag name; names
                // that do not match give an empty string, which never wins, so latestJarFile can
                // stay null.
                val version = weaveJarRegex.find(it.name)?.value?.removePrefix("Weave-Loader-")?.removeSuffix(".jar") ?: ""
                if (version.padNumbers() > latestJarVersion.padNumbers()) {
                    latestJarVersion = version
                    latestJarFile = it
                }
            }
            if (latestJarFile == null) {
                downloadWeave(latestReleaseVersion, downloadUrl)
            } else {
                println("Found Weave jar: ${latestJarFile!!.canonicalPath}")
                if (latestReleaseVersion != latestJarVersion) {
                    if (promptUpdate) {
                        if (JOptionPane.showConfirmDialog(null, "Do you want to update Weave?", "Weave Diagnose", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return
                        }
                    }

                    println("Latest Weave version: $latestReleaseVersion")
                    println("Latest Weave jar version: $latestJarVersion")
                    println("Downloading latest Weave jar...")
                    downloadWeave(latestReleaseVersion, downloadUrl)
                } else {
                    println("Weave is up to date.")
                }
            }
        }
    }

    fun getJar(): File? {
        val jars = listJar()
        if (jars.isEmpty()) {
            return null
        }
        var latestJarVersion = ""
        var latestJarFile: File? = null
        jars.forEach {
            // Unlike updateJar this keeps the .jar suffix, which every candidate shares, so only
            // the ordering is affected.
            val version = weaveJarRegex.find(it.name)?.value?.removePrefix("Weave-Loader-v") ?: ""
            if (version.padNumbers() > latestJarVersion.padNumbers()) {
                latestJarVersion = version
                latestJarFile = it
            }
        }
        return latestJarFile
    }

}
