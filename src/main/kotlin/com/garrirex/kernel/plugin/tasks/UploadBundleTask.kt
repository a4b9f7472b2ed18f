/*
 * Uploads a zip bundle to the tenant, either for a model build or, when deployBundle is true, for
 * deployment with an overwrite flag. An optional confirmation runs first, then validateInputs
 * checks the locator and token before any URL is built. The reply is written to the result file,
 * which is left in place on status 200; any other status goes to failWithError.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Paths

import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class UploadBundleTask : AbstractGarrirexTask() {

    @get:InputFile
    abstract val bundleFile: RegularFileProperty?

    @get:Input
    @get:Optional
    abstract val deployBundle: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val prompt: Property<String>

    @get:Input
    @get:Optional
    abstract val overwrite: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val question: Property<String>

    @get:Input
    @get:Optional
    abstract val defaultAnswer: Property<String>

    @get:Input
    @get:Optional
    abstract val expectedAnswer: Property<String>

    @get:Input
    @get:Optional
    abstract val validationResultFileName: Property<String>

    @get:OutputFile
    @get:Optional
    abstract var validationResult: File

    @TaskAction
    fun uploadBundleInTenant() {
        // Confirmation is skipped entirely when no question is set.
        if (question.isPresent) {
            // Calls the inherited prompt function with the value of the prompt property, which has
            // the same name.
            prompt(prompt.getOrElse(""))

            val chosenAnswer = askQuestion(question.get(), defaultAnswer.getOrElse(""))
                .replace("\\s".toRegex(), "")

            // Whitespace is removed from the answer first. With no expectedAnswer set, only an
            // answer that is empty after stripping passes, e.g. pressing enter with no default.
            if (chosenAnswer != expectedAnswer.getOrElse("")) {
                throw InvalidUserDataException("CANCELED")
            }
        }

        validateInputs()

        val bundle: File? = bundleFile?.asFile?.get()
        if (bundle == null || !bundle.exists()) {
            throw IllegalStateException("$bundle not found!")
        }

        val isDeploy: Boolean = deployBundle.getOrElse(false)
        // For example, deployBundle true and overwrite unset give the deploy URL ending in
        // overwrite=false.
        val destUri: URI =
            if (isDeploy) URI(generateDeployUrl(overwrite.getOrElse(false))) else URI(generateModelBuildUrl())

        val requestBuilder: HttpRequest.Builder = HttpRequest.newBuilder()
            .uri(destUri)
            .header("Authorization", personalAccessToken())
            .header("Content-Type", "application/zip")
            .POST(HttpRequest.BodyPublishers.ofFile(bundle.toPath()))

        val buildResponse = Paths.get("${project.file(validationResultFileName.orNull ?: "$temporaryDir/result")}.zip")
        validationResult = buildResponse.toFile()
        if (validationResult.exists()) {
            validationResult.delete()
        }
        validationResult.parentFile.mkdirs()
        val response =
            buildHttpClient().send(
                requestBuilder.build(),
                HttpResponse.BodyHandlers.ofFile(buildResponse)
            )

        if (response.statusCode() != 200) {
            failWithError(validationResult.readText(), destUri, response.statusCode())
        }
    }
}
