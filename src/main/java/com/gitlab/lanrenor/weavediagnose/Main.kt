/*
 * Runs the Weave jar update with promptUpdate set, then prints the found jar's canonical path or a
 * notice.
 */
package com.gitlab.lanrenor.weavediagnose

import com.google.gson.JsonParser

val HOME: String = System.getProperty("user.home")
val JSON_PARSER = JsonParser()

fun main() {
    WeaveHandler.updateJar(promptUpdate = true)
    println(WeaveHandler.getJar()?.let { "Weave jar: ${it.canonicalPath}" } ?: "No Weave jar found.")
}
