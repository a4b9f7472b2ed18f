/*
 * Runs an interactive task that registers a new tenant by posting a zip bundle, then writes the
 * returned tenant locator into the project's build script. It refuses to run once a locator is
 * set, requires a token, and proceeds only if the user types CREATE. The server reply is saved to
 * a result file, parsed as JSON on status 200 and otherwise handed to failWithError.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class CreateTenantTask : AbstractGarrirexTask() {

    @get:InputFile
    abstract val bundleFile: RegularFileProperty?

    @get:Input
    @get:Optional
    abstract val validationResultFileName: Property<String>

    @get:OutputFile
    @get:Optional
    abstract var validationResult: File

    @TaskAction
    fun createTenant() {
        // DEV: check preconditions
        if (tenantLocator.isPresent) {
            throw InvalidUserDataException("CreateTenant cannot be used when tenantLocator is set")
        }
        if (!personalAccessToken.isPresent) {
            throw InvalidUserDataException("personal access token is not set")
        }

        // DEV: ask question
        prompt("Do you want to create new tenant?")
        // Whitespace is stripped before comparing, so ' CRE ATE ' counts as CREATE; the default
        // answer no, or any other text, cancels the task.
        val chosenAnswer = askQuestion("To proceed please type `CREATE`", "no")
            .replace("\\s".toRegex(), "")

        if (chosenAnswer != "CREATE") {
            throw InvalidUserDataException("CANCELED")
        }

        // DEV: perform call
        val bundle: File? = bundleFile?.asFile?.get()
        if (bundle == null || !bundle.exists()) {
            throw IllegalStateException("$bundle not found!")
        }

        val dstURI = URI(generateCreateTenantUrl())
        val requestBuilder: HttpRequest.Builder =
            HttpRequest.newBuilder()
                .uri(dstURI)
                .header("Authorization", personalAccessToken())
                .header("Content-Type", "application/zip")
                .POST(HttpRequest.BodyPublishers.ofFile(bundle.toPath()))

        // The name is resolved against the project directory and .zip is appended, so out/res
        // gives <projectDir>/out/res.zip; without a name, the file goes in the task's temporary
        // directory.
        val buildResponse = Paths.get("${project.file(validationResultFileName.orNull ?: "$temporaryDir/result")}.zip")
        validationResult = buildResponse.toFile()
        // The file body handler opens the file with create and write, so deleting it first keeps
        // leftover bytes from an earlier, longer reply out of the new result.
        if (validationResult.exists()) {
            validationResult.delete()
        }
        validationResult.parentFile.mkdirs()
        val response =
            buildHttpClient().send(
                requestBuilder.build(),
                HttpResponse.BodyHandlers.ofFile(buildResponse)
            )

        if (response.statusCode() == 200) {
            // DEV: Write locator back to file build.gradle.kts
            val responseJson: JsonObject =
                Json.decodeFromString<JsonObject>(validationResult.readText())
            // The locator must be a JSON string that parses as a UUID; a number, a missing key or
            // malformed text all end in the same error. A body that is not JSON at all makes the
            // decode above throw.
            val locator: UUID = (responseJson["locator"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.let { runCatching { UUID.fromString(it.content) }.getOrNull() }
                ?: throw GradleException("Response does not contain a valid tenant locator")

            val buildScript = File("${project.projectDir}/build.gradle.kts")
            val buildScriptLines = ArrayList(Files.readAllLines(buildScript.toPath()))

            // The locator line is inserted above the first line that mentions
            // personalAccessToken.set. The non-local return exits the task right after writing, so
            // the loop does not go on over the list it just changed. If no line matches, the
            // script is left as it was.
            buildScriptLines.forEachIndexed { ln, line ->
                if (line.contains("personalAccessToken.set")) {
                    buildScriptLines.add(ln, "    tenantLocator.set(\"${locator}\")")
                    Files.write(buildScript.toPath(), buildScriptLines)
                    return
                }
            }

        } else {
            failWithError(validationResult.readText(), dstURI, response.statusCode())
        }
    }
}
