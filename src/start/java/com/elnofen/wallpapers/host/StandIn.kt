package com.elnofen.wallpapers.host

import java.io.File

/**
 * Starts the photo API's stand-in (stubs/PhotoApi.java) in a JVM of its own, as a server the app
 * reaches over the network, and stops it. Everything it was asked is in [log].
 */
object StandIn {
    val log = File("target/stand-in/log.txt")
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun start(records: String = "stubs/photos.tsv") {
        stop()
        log.parentFile.mkdirs()
        log.writeText("")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/PhotoApi.java", records).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        process = server
        for (wait in 1..600) {
            if (log.readText().contains("stand-in ready")) return
            check(server.isAlive) { "the stand-in did not start: " + log.readText() }
            Thread.sleep(100)
        }
        throw IllegalStateException("the stand-in did not start in a minute")
    }

    fun stop() {
        process?.run {
            destroy()
            waitFor()
        }
        process = null
    }
}
