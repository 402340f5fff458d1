package com.example.wakayamaportal.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts the stand-in servers (stubs/server.py) once per test JVM, as a process of their own, and
 * stops them when the JVM exits. A server already listening (another test run) is used as it is.
 */
object StandIns {
    val dir = File(System.getProperty("standins.dir") ?: "target/standins")
    val log: File get() = File(dir, "standins.log")
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process?.isAlive == true || listening()) return
        val server = System.getProperty("standins.server") ?: "stubs/server.py"
        process = ProcessBuilder("python3", server, dir.path)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "standins.out"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("the stand-ins did not start: ${File(dir, "standins.out").readText()}")
    }

    /** Stops the stand-ins started here, as a server that goes away mid-session. */
    @Synchronized
    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /**
     * The latest code the account stand-in mailed to [email] (its log), as a person copies it from the
     * mail; in any case, as the app sends it to the address in lower case.
     */
    fun mailedCode(email: String): String =
        Regex("code for ${Regex.escape(email)}: (\\d+)", RegexOption.IGNORE_CASE).findAll(log.readText()).lastOrNull()
            ?.groupValues?.get(1) ?: error("no code was mailed to $email")

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 200) }
    }.isSuccess
}
