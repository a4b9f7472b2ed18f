/*
 * Provides the shared fixtures for the task tests: an in-process HTTP server that records every
 * request and replies through a replaceable function, plus helpers that build zip bytes and read
 * them back and write files with their parents. It also configures a ProjectBuilder project for a
 * plugin and the server, runs task actions in order, and injects a fixed reply into a task's
 * question handler. Tests call `project` first, then `answering` where a task asks something, then
 * `run`, and finally inspect `calls`.
 */
package com.garrirex.kernel.plugin.tasks

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.testfixtures.ProjectBuilder

const val LOCATOR = "3f1c2a7e-5b8d-4c9e-9f10-2a3b4c5d6e7f"
const val TOKEN = "SOCP_01ARZ3NDEKTSV4RRFFQ69G5FAV"
const val CONFIG_DEVELOPER = "com.garrirex.kernel.config-developer"
const val DEVELOPER = "com.garrirex.kernel.developer"

/** A request that reached [TestKernel]. */
class Call(val method: String, val uri: String, val auth: String?, val body: ByteArray)

/** A few-line Kernel API on a free port: records each request and answers with [answer]. */
class TestKernel : AutoCloseable {
    /**
     * Server threads append under a lock; tests read the list after the task actions return.
     */
    val calls = mutableListOf<Call>()
    /**
     * Tests may replace this between runs; the default replies 200 with "{}".
     */
    var answer: (Call) -> Pair<Int, ByteArray> = { 200 to "{}".toByteArray() }
    /**
     * Port 0 lets the system pick a free port on the loopback address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val call = Call(
                exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes()
            )
            synchronized(calls) { calls.add(call) }
            // The call is recorded before the answer is computed, so requests that get error
            // statuses are counted too.
            val (status, body) = answer(call)
            // The length is the exact body size, and for an empty body the JDK server switches to
            // chunked encoding.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The URL uses the port actually bound, which is known only after the server is created.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/**
 * Entries are written in the order given, as files only, with the text's UTF-8 bytes as content.
 */
fun zip(vararg entries: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
        }
    }
    return out.toByteArray()
}

fun unzip(bytes: ByteArray): Map<String, String> {
    val files = mutableMapOf<String, String>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.filter { !it.isDirectory }
            .forEach { files[it.name] = zip.readBytes().decodeToString() }
    }
    return files
}

/**
 * Parent folders are created first, so a test can write deep paths in one call.
 */
fun File.write(path: String, text: String) = resolve(path).apply { parentFile.mkdirs() }.writeText(text)

/** A tenant config project: garrirex-config with a product `Auto`, a global and a product plugin. */
fun writeLocalConfig(dir: File) {
    // The name "local" lets tests tell the local tenant.json from a downloaded one.
    dir.write("garrirex-config/tenant.json", """{"name": "local"}""")
    dir.write("garrirex-config/products/Auto/product.json", """{"product": "Auto"}""")
    dir.write("src/main/java/com/garrirex/deployment/customer/Global.java", "class Global {}")
    dir.write("src/main/java/com/garrirex/deployment/customer/auto/Auto.java", "class Auto {}")
}

/**
 * Applies `java`, then the plugin, as a user's build script does, points it at [kernel], applies
 * [settings], and runs what the plugin left for after the build script.
 */
fun project(
    dir: File, pluginId: String, kernel: TestKernel, locator: String? = LOCATOR, token: String? = TOKEN,
    settings: GarrirexDeveloperExtension.() -> Unit = {}
): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("java")
    project.pluginManager.apply(pluginId)
    project.extensions.getByType(GarrirexDeveloperExtension::class.java).apply {
        apiUrl.set(kernel.url)
        // A null token or locator leaves that property unset, which the precondition tests rely
        // on.
        token?.let { personalAccessToken.set(it) }
        locator?.let { tenantLocator.set(it) }
        // Custom settings run after the defaults, so they can override any of them.
        settings()
    }
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

/** Runs the actions of the named tasks in order, as Gradle would once their dependencies ran. */
fun Project.run(vararg taskNames: String) = taskNames.forEach { name ->
    val task = tasks.getByName(name)
    // Only the task's own actions run, with no dependencies or up-to-date checks, so callers list
    // the prerequisite tasks themselves.
    task.actions.forEach { it.execute(task) }
}

/** Gives the task a UserInputHandler that answers every question with [answer]. */
fun Task.answering(answer: String) {
    // The field may be declared in the task class or in any superclass; `first()` throws if none
    // declares it.
    val field = generateSequence<Class<*>>(javaClass) { it.superclass }
        .mapNotNull { type -> type.declaredFields.find { it.name == "userInput" } }.first()
    field.isAccessible = true
    field.set(this, object : UserInputHandler {
        // Every free-form question gets the same answer, whatever its text or default.
        override fun askQuestion(question: String, defaultValue: String) = answer
        // Any other kind of question throws, so a task that asks one fails the test.
        override fun askYesNoQuestion(question: String) = throw UnsupportedOperationException()
        override fun askYesNoQuestion(question: String, defaultValue: Boolean) = throw UnsupportedOperationException()
        override fun <T : Any?> selectOption(question: String, options: Collection<T>, defaultOption: T) =
            throw UnsupportedOperationException()
        override fun interrupted() = false
    })
}
