/*
 * Gradle task that fetches a tenant bundle with an HTTP GET and writes the response body straight
 * into its declared output file. It fails the build on any status other than 200. The URL, token
 * and client come from inherited helpers, and the inherited input check runs first.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.GradleException
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Downloads tenant bundle file with remote data model
 * See [GarrirexDeveloperExtension] for help on configuration values
 */
abstract class DownloadTask : AbstractGarrirexTask() {

    @get:OutputFile
    abstract var downloadResult: File

    @TaskAction
    fun downloadDataFromTenant() {
        // Runs before any request is built, so if it throws, nothing is sent and no old file is
        // deleted.
        validateInputs()

        val request = HttpRequest.newBuilder()
            .uri(URI(generateModelDownloadUrl()))
            .GET()
            .header("Content-Type", "application/json")
            .header("Authorization", personalAccessToken())
            .build()

        val responseDestPath: Path = Paths.get(downloadResult.absolutePath)
        downloadResult = responseDestPath.toFile()
        // BodyHandlers.ofFile opens the file with CREATE and WRITE but not TRUNCATE_EXISTING, so a
        // shorter new body would otherwise leave trailing bytes of the old file.
        if (downloadResult.exists())
            downloadResult.delete()

        val client = buildHttpClient()
        val response = client.send(request, HttpResponse.BodyHandlers.ofFile(responseDestPath))
        if (response.statusCode() != 200) {
            // The body was written to the file whatever the status, so the server's error text is
            // read back from it and the file keeps that text.
            val error = downloadResult.readText()
            throw GradleException("Failed to download the bundle: HTTP Code=${response.statusCode()}: $error")
        }
    }
}
