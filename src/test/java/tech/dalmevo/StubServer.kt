/*
 * Runs the stub recognition server as a child JVM on the current Java installation for one test
 * class or run. The port is found by binding and releasing port 0, and is then passed to the child
 * with the key, secret and token lifetime. The constructor blocks until the child reports that it
 * is listening.
 */
package tech.dalmevo

import java.io.File
import java.net.ServerSocket

/**
 * Starts stubs/ScantoServer.java on a free port, as the README starts it.
 */
class StubServer(appKey: String, appSecret: String, ttlSeconds: Int = 3600) {
    val port = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port"
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/ScantoServer.java",
        port.toString(), appKey, appSecret, ttlSeconds.toString()
    ).redirectErrorStream(true).start()

    /**
     * If the child exits first, readLine returns null and construction fails, rather than tests
     * hitting a dead port.
     */
    init {
        val reader = process.inputStream.bufferedReader()
        while (true) {
            val line = reader.readLine() ?: error("stub server ended before listening")
            if (line.contains("listening")) break
        }
        // Keeps draining the merged output so the child never stalls on a full pipe; the thread is
        // a daemon so it cannot hold the test JVM open.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    fun stop() {
        process.destroy()
    }
}
