/*
 * Covers the checks and failure paths behind the jobs: malformed locator or token, confirmations
 * that cancel, createTenant preconditions and bad responses, error reporting for failed uploads,
 * and refusing to overwrite local files. Most cases also assert that the test kernel recorded no
 * request, or the exact number it did.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** The rules and error paths that the jobs rest on. */
class RulesTest {
    @TempDir
    lateinit var dir: File
    private val kernel = TestKernel()

    @AfterEach
    fun stop() = kernel.close()

    @Test
    fun `the locator must be a UUID and the token SOCP_ plus 26 letters or digits, before anything is sent`() {
        // Each case breaks one thing in a valid pair: a locator that is not a UUID, a token one
        // character short, one character long, with a different prefix, or with its last character
        // replaced by '-'.
        val cases = listOf(
            "not-a-uuid" to TOKEN,
            LOCATOR to TOKEN.dropLast(1),
            LOCATOR to TOKEN + "A",
            LOCATOR to "XOCP_" + TOKEN.drop(5),
            LOCATOR to TOKEN.dropLast(1) + "-"
        )
        // Each case builds its project in its own subdirectory.
        val messages = cases.mapIndexed { i, (locator, token) ->
            val project = project(dir.resolve("$i"), DEVELOPER, kernel, locator, token)
            assertThrows<GradleException> { project.run("downloadGarrirexTenantConfig") }.message
        }

        // The locator case reports the UUID message, and all four token cases report the same
        // token message.
        assertEquals(listOf("`tenantLocator` must be valid UUID") + List(4) { "`personalAccessToken` is invalid." }, messages)
        assertTrue(kernel.calls.isEmpty())
    }

    @Test
    fun `only DEPLOY deploys, whitespace removed, the default no cancels and sends nothing`() {
        writeLocalConfig(dir)
        val project = project(dir, CONFIG_DEVELOPER, kernel)
        project.run("packageConfigBundle")

        // With no injected answer the default reply is used, and it cancels.
        assertEquals("CANCELED", assertThrows<InvalidUserDataException> { project.run("deployConfigToTenant") }.message)
        // The match is case-sensitive, so lower-case "deploy" also cancels.
        project.tasks.getByName("deployConfigToTenant").answering("deploy")
        assertThrows<InvalidUserDataException> { project.run("deployConfigToTenant") }
        assertTrue(kernel.calls.isEmpty())

        // Spaces and the tab are stripped before comparing, so this still matches DEPLOY and one
        // request is sent.
        project.tasks.getByName("deployConfigToTenant").answering(" DE PLOY\t")
        project.run("deployConfigToTenant")
        assertEquals(1, kernel.calls.size)
    }

    @Test
    fun `createTenant refuses a set locator, a missing token, the default answer and a response without a locator`() {
        writeLocalConfig(dir)
        // A fresh project is built for each attempt, optionally given an answer, and packaged
        // before createTenant runs.
        fun createTenant(locator: String?, token: String?, answer: String? = "CREATE") =
            project(dir, CONFIG_DEVELOPER, kernel, locator, token).also { project ->
                answer?.let { project.tasks.getByName("createTenant").answering(it) }
                project.run("packageConfigBundle")
            }.run("createTenant")

        assertEquals("CreateTenant cannot be used when tenantLocator is set",
            assertThrows<InvalidUserDataException> { createTenant(LOCATOR, TOKEN) }.message)
        assertEquals("personal access token is not set",
            assertThrows<InvalidUserDataException> { createTenant(null, null) }.message)
        // A null answer leaves the default reply in place, which cancels.
        assertEquals("CANCELED", assertThrows<InvalidUserDataException> { createTenant(null, TOKEN, null) }.message)
        assertTrue(kernel.calls.isEmpty())

        dir.write("build.gradle.kts", "    personalAccessToken.set(\"$TOKEN\")\n")
        // The first response has a locator that is not a UUID, and the second has no locator field
        // at all; both must fail.
        for (response in listOf("""{"locator": "not-a-uuid"}""", """{"tenant": "$LOCATOR"}""")) {
            kernel.answer = { 200 to response.toByteArray() }
            assertEquals("Response does not contain a valid tenant locator",
                assertThrows<GradleException> { createTenant(null, TOKEN) }.message)
        }
        // The build script still has its one line, so nothing is written when the response is
        // rejected.
        assertEquals(1, dir.resolve("build.gradle.kts").readLines().size)
    }

    @Test
    fun `a failed upload reports the server's reason, JSON indented and other text as it is`() {
        writeLocalConfig(dir)
        val project = project(dir, CONFIG_DEVELOPER, kernel)
        project.run("packageConfigBundle")

        kernel.answer = { 400 to """{"error":"Bad Request"}""".toByteArray() }
        val json = assertThrows<GradleException> { project.run("uploadBundleAndBuild") }.message!!
        kernel.answer = { 502 to "upstream down".toByteArray() }
        val text = assertThrows<GradleException> { project.run("uploadBundleAndBuild") }.message!!

        // The error message names the destination URI and the status code before the reason.
        assertTrue(json.contains("Destination URI: ${kernel.url}/config/$LOCATOR/developer/build\nStatus Code: 400"))
        // A JSON body is reprinted with four-space indentation, while a plain text body appears
        // exactly as sent.
        assertTrue(json.endsWith("Reason: \n{\n    \"error\": \"Bad Request\"\n}"), json)
        assertTrue(text.endsWith("Status Code: 502\nReason: \nupstream down"), text)
    }

    @ParameterizedTest
    @ValueSource(strings = [CONFIG_DEVELOPER, DEVELOPER])
    fun `downloadConfigAndPlugins keeps the local files unless told yes`(pluginId: String) {
        writeLocalConfig(dir)
        kernel.answer = { 200 to zip("config/currentlyDeployed/tenant.json" to "{}", "config/lastUploaded/tenant.json" to "{}") }

        // Two runs: one with no injected answer (the default reply), then one answering "No".
        // Neither may touch the local files.
        for (answer in listOf(null, "No")) {
            val project = project(dir, pluginId, kernel)
            answer?.let { project.tasks.getByName("downloadConfigAndPlugins").answering(it) }
            project.run("downloadGarrirexTenantConfig", "unzipToTemporaryDir", "downloadConfigAndPlugins")
        }

        assertEquals("""{"name": "local"}""", dir.resolve("garrirex-config/tenant.json").readText())
        assertTrue(dir.resolve("src/main/java/com/garrirex/deployment/customer/Global.java").exists())
        // No raw download folder may be left inside the local config folder.
        assertFalse(dir.resolve("garrirex-config/config").exists())
    }
}
