/*
 * Runs a real Gradle build as a child process, through the stubs/gradle script, on a two-project
 * build written into a temporary directory, and reads the combined output. Input comes from
 * /dev/null, so no terminal can answer a question. The test checks three things: the deploy was
 * canceled, the upload of a project with no sources was skipped, and the test kernel received no
 * request.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** What Gradle's own scheduling decides: run in stubs/gradle on a temporary build, with no terminal. */
class GradleSchedulingTest {
    @TempDir
    lateinit var dir: File

    /**
     * `use` closes the test server when the test ends, even if an assertion fails.
     */
    @Test
    fun `a canceled deploy sends nothing, and an upload without source files is skipped`() = TestKernel().use { kernel ->
        val pluginClasspath = System.getProperty("java.class.path").split(File.pathSeparator)
            .filter { "kotlinx-serialization" in it || it.endsWith("classes") }
        // Two subprojects: "deploy" gets a full local config, and "empty" gets only its directory.
        dir.write("settings.gradle", "include 'deploy', 'empty'")
        dir.write("build.gradle", """
            buildscript { dependencies { classpath files(${pluginClasspath.joinToString { "'$it'" }}) } }
            subprojects {
                apply plugin: 'java'
                apply plugin: '$DEVELOPER'
                extensions.getByType(com.garrirex.kernel.plugin.tasks.GarrirexDeveloperExtension).with {
                    apiUrl.set('${kernel.url}')
                    personalAccessToken.set('$TOKEN')
                    tenantLocator.set('$LOCATOR')
                }
            }
            """.trimIndent())
        writeLocalConfig(dir.resolve("deploy"))
        dir.resolve("empty").mkdirs()

        // `--continue` keeps Gradle going after the deploy task fails, so the second requested
        // task still gets scheduled.
        val gradle = ProcessBuilder(
            "bash", "stubs/gradle", "-p", dir.path, "--continue", "--console=plain",
            ":deploy:deployConfigToTenant", ":empty:validateConfig"
        ).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
        // Reading to the end before `waitFor` means a full output pipe cannot block the child
        // process.
        val output = gradle.inputStream.bufferedReader().readText()
        gradle.waitFor()

        assertTrue(output.contains("Execution failed for task ':deploy:deployConfigToTenant'.\n> CANCELED"), output)
        assertTrue(output.contains("> Task :empty:uploadBundleAndBuild SKIPPED"), output)
        assertTrue(kernel.calls.isEmpty(), output)
    }
}
