package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.GradleException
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
    abstract val validationResultFileName: Property<String>

    @get:OutputFile
    @get:Optional
    abstract var validationResult: File

    @TaskAction
    fun uploadBundleInTenant() {

        validateInputs()
        val bundleFileValue = bundleFile?.asFile?.get()
        check(bundleFileValue != null && bundleFileValue.exists()) { "$bundleFileValue not found!" }

        val deploy: Boolean = deployBundle.getOrElse(false)

        val destUri = if (deploy) URI(generateDeployUrl()) else URI(generateModelBuildUrl())
        val requestBuilder = HttpRequest.newBuilder()
            .uri(destUri)
            .let { request ->
                request.header("Authorization", personalAccessToken())
                    .header("Content-Type", "application/zip")
                    .POST(HttpRequest.BodyPublishers.ofFile(bundleFileValue.toPath()))
            }

        val responseDestPath: Path = Paths.get(validationResultFileName.get() + ".zip")
        validationResult = responseDestPath.toFile()
        if (validationResult.exists()) {
            validationResult.delete()
        }

        val client = buildHttpClient()
        val response =
            client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofFile(responseDestPath))
        if (response.statusCode() != 200) {
            val error = validationResult.readText()
            throw GradleException("Failed to create Data Model: \nDestination URI: $destUri\nResponse URI: ${response.uri()}\nStatus Code: ${response.statusCode()}\nReason: $error")
        }
    }
}
