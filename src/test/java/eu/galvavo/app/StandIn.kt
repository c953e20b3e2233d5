package eu.galvavo.app

import java.io.BufferedReader
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Test helper: runs stubs/GalvaVoStandIn.java, the stand-in for the GalvaVo PC server and the relay, as a
 * process on a free loopback port with a fresh data folder (camera-roll/ and documents/ inside).
 */
internal class StandIn private constructor(
    private val process: Process,
    private val answers: BufferedReader,
    val dataDir: File,
    lines: Map<String, String>,
) {
    val port: Int = lines.getValue("PORT").toInt()
    val baseUrl: String = "http://127.0.0.1:$port"
    val apiKey: String = lines.getValue("API_KEY")
    val pairingToken: String = lines.getValue("PAIRING_TOKEN")
    val deviceId: String = lines.getValue("DEVICE_ID")
    val qr: String = lines.getValue("QR")
    private val commands = process.outputStream.bufferedWriter()

    /** Sends one stand-in command (push, request, reply, clipboard, token, state) and returns its one-line answer. */
    fun command(line: String): String {
        commands.write(line)
        commands.newLine()
        commands.flush()
        return answers.readLine() ?: error("Stand-in stopped")
    }

    fun stop() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        dataDir.deleteRecursively()
    }

    companion object {
        private val javaBin = File(System.getProperty("java.home"), "bin")

        /** The stub compiled once per test run, so each start only launches it. */
        private val classDir: File by lazy {
            val dir = Files.createTempDirectory("galvavo-standin-classes").toFile()
            val javac = ProcessBuilder(File(javaBin, "javac").path, "-d", dir.path, File("stubs/GalvaVoStandIn.java").absolutePath)
                .redirectErrorStream(true).start()
            val output = javac.inputStream.bufferedReader().readText()
            check(javac.waitFor() == 0) { "Stand-in did not compile: $output" }
            dir
        }

        fun start(): StandIn {
            val dataDir = Files.createTempDirectory("galvavo-standin").toFile()
            val log = File(dataDir, "stand-in.log")
            val process = ProcessBuilder(
                File(javaBin, "java").path, "-cp", classDir.path, "GalvaVoStandIn", "--port", "0", "--data", dataDir.path,
            ).redirectError(log).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val answers = process.inputStream.bufferedReader()
            val lines = mutableMapOf<String, String>()
            while (true) {
                val line = answers.readLine() ?: error("Stand-in did not start: ${log.readText()}")
                if (line == "READY") break
                lines[line.substringBefore(' ')] = line.substringAfter(' ')
            }
            return StandIn(process, answers, dataDir, lines)
        }
    }
}
