/*
 * Tests each plugin job on an in-memory ProjectBuilder project built by `project()`, with the
 * named task actions run in order by `run()`. Requests go to a `TestKernel` that records them.
 * `serveTenant` installs canned download and build answers, and `answering` injects the reply a
 * task's confirmation question receives. Assertions then check the recorded calls (method, URI,
 * auth header, zipped body) and the files left in the temporary directory. The `@AfterEach` hook
 * closes the server, and JUnit's default per-test instance gives each test its own kernel.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.util.UUID
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.params.provider.ValueSource

/** One test for each job of ../shared/JOBS.md; a parameterized test covers a job of each plugin. */
class JobsTest {
    @TempDir
    lateinit var dir: File
    private val kernel = TestKernel()
    /**
     * This is the plugin source folder that `writeLocalConfig` fills, relative to the project
     * directory.
     */
    private val plugins = "src/main/java/com/garrirex/deployment/customer"

    @AfterEach
    fun stop() = kernel.close()

    /** A tenant whose deployed and last uploaded bundles differ; builds answer with a data model jar. */
    private fun serveTenant() {
        // Answers are chosen by URI suffix. The download zip holds both a currentlyDeployed and a
        // lastUploaded tree, so the file names that land locally show which tree each plugin
        // picked.
        kernel.answer = { call ->
            when {
                call.uri.endsWith("/developer/download") -> 200 to zip(
                    "config/currentlyDeployed/tenant.json" to """{"name": "deployed"}""",
                    "config/currentlyDeployed/plugins/java/Remote.java" to "class Remote {}",
                    "config/currentlyDeployed/products/Auto/plugins/java/RemoteAuto.java" to "class RemoteAuto {}",
                    "config/lastUploaded/tenant.json" to """{"name": "uploaded"}""",
                    "config/lastUploaded/plugins/java/Uploaded.java" to "class Uploaded {}",
                    "config/lastUploaded/products/Auto/plugins/java/UploadedAuto.java" to "class UploadedAuto {}",
                    "tenant-datamodel.jar" to "jar"
                )
                // The build answer has one top-level jar and one nested jar, so the datamodel
                // tests can check that the nested jar is not placed under build.
                call.uri.endsWith("/developer/build") ->
                    200 to zip("reference-datamodel.jar" to "jar", "nested/other.jar" to "jar")
                else -> 200 to "{}".toByteArray()
            }
        }
    }

    /**
     * The answer is injected before running, because `downloadConfigAndPlugins` asks before it
     * replaces anything. The two earlier tasks are listed because `run` executes no dependencies.
     */
    private fun downloadAndAnswer(pluginId: String, answer: String) {
        serveTenant()
        val project = project(dir, pluginId, kernel)
        project.tasks.getByName("downloadConfigAndPlugins").answering(answer)
        project.run("downloadGarrirexTenantConfig", "unzipToTemporaryDir", "downloadConfigAndPlugins")
    }

    /**
     * Each row pairs a plugin id with the extension name it registers and the prefix of the test
     * environment variables.
     */
    @ParameterizedTest
    @CsvSource(
        "$CONFIG_DEVELOPER, garrirex-config-developer, GARRIREX_EC_",
        "$DEVELOPER, garrirex-developer, KERN_"
    )
    fun `1 and 10 apply hooks clean, test and implementation`(pluginId: String, extension: String, prefix: String) {
        val project = project(dir, pluginId, kernel)
        // The jar only has to exist by the time the dependency's files are read in the last
        // assertion.
        dir.write("build/model.jar", "jar")

        assertTrue(project.extensions.getByName(extension) is GarrirexDeveloperExtension)
        val clean = project.tasks.getByName("clean")
        assertTrue(clean.taskDependencies.getDependencies(clean).any { it.name == "cleanupGarrirexFolders" })
        val test = project.tasks.getByName("test") as TestTask
        // This is an exact map comparison, so the test task gets these three variables and no
        // others.
        assertEquals(
            mapOf("${prefix}TENANT_LOCATOR" to LOCATOR, "${prefix}API_URL" to kernel.url, "${prefix}PERSONAL_TOKEN" to TOKEN),
            test.environment
        )
        assertTrue(test.options is JUnitPlatformOptions)
        // The implementation configuration must carry a file dependency that includes
        // build/model.jar.
        assertTrue(project.configurations.getByName("implementation").dependencies
            .filterIsInstance<FileCollectionDependency>().any { dir.resolve("build/model.jar") in it.files })
    }

    @ParameterizedTest
    @ValueSource(strings = [CONFIG_DEVELOPER, DEVELOPER])
    fun `2 and 11 cleanupGarrirexFolders deletes the working dir and the top-level jars`(pluginId: String) {
        val project = project(dir, pluginId, kernel)
        // The three files are a working-dir file, a top-level build jar and a jar one folder down.
        // Only the first two are expected to go.
        dir.write("build/tmp/garrirex/config/tenant.json", "{}")
        dir.write("build/model.jar", "jar")
        dir.write("build/libs/app.jar", "jar")

        project.run("cleanupGarrirexFolders")

        assertFalse(dir.resolve("build/tmp/garrirex").exists())
        assertFalse(dir.resolve("build/model.jar").exists())
        assertTrue(dir.resolve("build/libs/app.jar").exists())
    }

    @ParameterizedTest
    @ValueSource(strings = [CONFIG_DEVELOPER, DEVELOPER])
    fun `3 and 12 downloadReferenceDatamodel puts the tenant's jars into the build dir`(pluginId: String) {
        serveTenant()
        project(dir, pluginId, kernel)
            .run("downloadGarrirexTenantConfig", "unzipToTemporaryDir", "downloadReferenceDatamodel")

        // Only the download task contacts the server; unzipping and copying the jars make no
        // further call.
        val call = kernel.calls.single()
        assertEquals("GET /config/$LOCATOR/developer/download", "${call.method} ${call.uri}")
        assertEquals("Bearer $TOKEN", call.auth)
        assertTrue(dir.resolve("build/tenant-datamodel.jar").exists())
    }

    @Test
    fun `4 downloadConfigAndPlugins replaces the local config with the deployed one`() {
        writeLocalConfig(dir)
        // An extra local file that the deployed config lacks must be gone afterwards, which shows
        // the folder is replaced rather than merged.
        dir.write("garrirex-config/old.json", "{}")

        downloadAndAnswer(CONFIG_DEVELOPER, "yes")

        assertEquals("""{"name": "deployed"}""", dir.resolve("garrirex-config/tenant.json").readText())
        assertFalse(dir.resolve("garrirex-config/old.json").exists())
        // The local Global.java disappears too, so the plugin folder is also replaced wholesale.
        assertFalse(dir.resolve("$plugins/Global.java").exists())
        assertTrue(dir.resolve("$plugins/Remote.java").exists())
        // The product plugin from products/Auto/plugins/java ends up in a lower-case `auto`
        // subfolder.
        assertTrue(dir.resolve("$plugins/auto/RemoteAuto.java").exists())
        assertTrue(dir.resolve("build/tenant-datamodel.jar").exists())
    }

    @Test
    fun `13 downloadConfigAndPlugins takes the last uploaded config and global plugins`() {
        writeLocalConfig(dir)

        downloadAndAnswer(DEVELOPER, "yes")

        assertEquals("""{"name": "uploaded"}""", dir.resolve("garrirex-config/tenant.json").readText())
        assertTrue(dir.resolve("$plugins/Uploaded.java").exists())
        // This plugin copies only global plugins, so the product plugin from lastUploaded is
        // absent.
        assertFalse(dir.resolve("$plugins/auto/UploadedAuto.java").exists())
        assertTrue(dir.resolve("build/tenant-datamodel.jar").exists())
    }

    @ParameterizedTest
    @CsvSource("$CONFIG_DEVELOPER, true", "$DEVELOPER, false")
    fun `5 and 14 validateConfig uploads the bundle and deletes the result`(pluginId: String, productPlugins: Boolean) {
        writeLocalConfig(dir)
        serveTenant()

        project(dir, pluginId, kernel).run("packageConfigBundle", "uploadBundleAndBuild", "validateConfig")

        val call = kernel.calls.single()
        assertEquals("POST /config/$LOCATOR/developer/build", "${call.method} ${call.uri}")
        val sent = unzip(call.body).keys
        assertTrue(sent.containsAll(listOf("tenant.json", "products/Auto/product.json", "plugins/java/Global.java")))
        assertEquals(productPlugins, "products/Auto/plugins/java/Auto.java" in sent)
        // The validation result zip is expected to be removed once validateConfig has read it.
        assertFalse(dir.resolve("build/garrirex-validation-result.zip").exists())
    }

    @ParameterizedTest
    @ValueSource(strings = [CONFIG_DEVELOPER, DEVELOPER])
    fun `6 and 15 refreshReferenceDatamodel puts the built jars into the build dir`(pluginId: String) {
        writeLocalConfig(dir)
        serveTenant()

        project(dir, pluginId, kernel).run("packageConfigBundle", "uploadBundleAndBuild", "refreshReferenceDatamodel")

        assertTrue(dir.resolve("build/reference-datamodel.jar").exists())
        // Nested jars in the build response are not extracted into build.
        assertFalse(dir.resolve("build/nested/other.jar").exists())
        assertFalse(dir.resolve("build/garrirex-validation-result.zip").exists())
    }

    @ParameterizedTest
    @CsvSource("$CONFIG_DEVELOPER, true, Remote", "$DEVELOPER, false, Uploaded")
    fun `4, 6 and 13, 15 take the folders and result names set in the build script`(
        pluginId: String, productPlugins: Boolean, downloadedPlugin: String
    ) {
        dir.write("my-config/products/Auto/product.json", "{}")
        dir.write("my-plugins/Global.java", "class Global {}")
        dir.write("my-plugins/auto/Auto.java", "class Auto {}")
        serveTenant()
        val project = project(dir, pluginId, kernel) {
            jsonConfigWorkingDir.set("$dir/my-config")
            pluginCodeWorkingDir.set("$dir/my-plugins")
            temporaryWorkingDir.set("$dir/my-tmp")
            downloadFileName.set("$dir/my-download")
            // A relative result name is resolved against the project directory.
            validationResultFileName.set("build/relative-result")
        }

        project.run("packageConfigBundle", "uploadBundleAndBuild", "refreshReferenceDatamodel")
        // The extension's result name is cleared and the build run repeated, so the jobs are also
        // shown to work without it.
        project.extensions.getByType(GarrirexDeveloperExtension::class.java).validationResultFileName.set(null as String?)
        project.run("uploadBundleAndBuild", "refreshReferenceDatamodel")
        project.tasks.getByName("downloadConfigAndPlugins").answering("yes")
        project.run("downloadGarrirexTenantConfig", "unzipToTemporaryDir", "downloadConfigAndPlugins")

        // The first recorded call is the upload from the first run, with the bundle made from the
        // custom folders.
        val sent = unzip(kernel.calls.first().body).keys
        assertTrue(sent.containsAll(listOf("products/Auto/product.json", "plugins/java/Global.java")))
        assertEquals(productPlugins, "products/Auto/plugins/java/Auto.java" in sent)
        // There are three calls in all: two builds and one download.
        assertEquals(3, kernel.calls.size)
        assertTrue(dir.resolve("build/reference-datamodel.jar").exists())
        assertTrue(dir.resolve("build/tenant-datamodel.jar").exists())
        assertTrue(dir.resolve("my-config/tenant.json").exists())
        assertTrue(dir.resolve("my-plugins/$downloadedPlugin.java").exists())
    }

    /**
     * The plain deploy task sends overwrite=false and the overwrite task sends true, both to the
     * same deploy endpoint.
     */
    @ParameterizedTest
    @CsvSource("deployConfigToTenant, false", "overwriteConfigOnTenant, true")
    fun `7 and 8 deploy the bundle after DEPLOY`(taskName: String, overwrite: Boolean) {
        writeLocalConfig(dir)
        val project = project(dir, CONFIG_DEVELOPER, kernel)
        project.tasks.getByName(taskName).answering("DEPLOY")

        project.run("packageConfigBundle", taskName)

        val call = kernel.calls.single()
        assertEquals("POST /config/$LOCATOR/deployments/deploy?overwrite=$overwrite", "${call.method} ${call.uri}")
        assertTrue("tenant.json" in unzip(call.body))
    }

    @Test
    fun `9 createTenant creates a tenant and writes its locator into build gradle kts`() {
        writeLocalConfig(dir)
        dir.write("build.gradle.kts", "garrirex {\n    personalAccessToken.set(\"$TOKEN\")\n}\n")
        val locator = UUID.randomUUID().toString()
        // Every request receives the JSON carrying the new UUID, so the task reads it as the
        // created tenant's locator.
        kernel.answer = { 200 to """{"locator": "$locator"}""".toByteArray() }
        // No locator is set, because createTenant refuses to run when one is present.
        val project = project(dir, CONFIG_DEVELOPER, kernel, locator = null)
        project.tasks.getByName("createTenant").answering("CREATE")

        project.run("packageConfigBundle", "createTenant")

        val call = kernel.calls.single()
        assertEquals("POST /config/createTenant", "${call.method} ${call.uri}")
        assertTrue("tenant.json" in unzip(call.body))
        // The locator line is inserted as the first line of the garrirex block, before the
        // existing token line, and the rest of the file is unchanged.
        assertEquals(
            listOf("garrirex {", "    tenantLocator.set(\"$locator\")", "    personalAccessToken.set(\"$TOKEN\")", "}"),
            dir.resolve("build.gradle.kts").readLines()
        )
    }

    @Test
    fun `16 deployConfigToTenant asks, then deployBundleInternal deploys`() {
        writeLocalConfig(dir)
        val project = project(dir, DEVELOPER, kernel)
        project.tasks.getByName("deployConfigToTenant").answering("DEPLOY")

        // For this plugin, deployConfigToTenant only asks; deployBundleInternal sends the bundle,
        // and the server sees a single deploy call.
        project.run("packageConfigBundle", "deployConfigToTenant", "deployBundleInternal")

        val call = kernel.calls.single()
        assertEquals("POST /config/$LOCATOR/deployments/deploy?overwrite=false", "${call.method} ${call.uri}")
        assertTrue("plugins/java/Global.java" in unzip(call.body))
    }
}
