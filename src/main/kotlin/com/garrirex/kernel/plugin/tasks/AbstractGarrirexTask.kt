/*
 * Shared base for the plugin's HTTP tasks: it builds API URLs from the optional URL, tenant
 * locator and token properties, checks their format, makes an HTTP client, and turns a failed
 * response body into a thrown build error. Each URL builder reads the tenant locator with get,
 * which throws when it is unset, so subclasses run their checks before building a URL. Prompts and
 * questions go through Gradle's internal output and user-input services, which are fetched when
 * the task is created.
 */
@file:JvmName("AbstractGarrirexTaskKt")

package com.garrirex.kernel.plugin.tasks

import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.UUID

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.events.PromptOutputEvent
import org.gradle.internal.time.Clock
import org.gradle.internal.time.Time

const val DEFAULT_API_URL = "https://api.kernel/"

abstract class AbstractGarrirexTask : DefaultTask() {

    /**
     * Fetched from the task's service registry at construction, and marked internal so it is not
     * part of the task's up-to-date inputs.
     */
    @field:Internal
    val userInput: UserInputHandler = services.get(UserInputHandler::class.java)

    @field:Internal
    val outputBroadcaster: OutputEventListener = services.get(OutputEventListener::class.java)

    /**
     * Supplies the timestamp for each prompt event.
     */
    @field:Internal
    val clock: Clock = Time.clock()

    @get:Input
    @get:Optional
    abstract val apiUrl: Property<String>

    @get:Input
    @get:Optional
    abstract val personalAccessToken: Property<String>

    @get:Input
    @get:Optional
    abstract val tenantLocator: Property<String>

    fun prompt(prompt: String) {
        outputBroadcaster.onOutput(PromptOutputEvent(clock.currentTime, prompt))
    }

    fun askQuestion(question: String, defaultAnswer: String): String =
        userInput.askQuestion(question, defaultAnswer)

    private fun resolveBaseApiUrl() =
        apiUrl.orNull ?: DEFAULT_API_URL

    protected fun generateModelDownloadUrl() =
        "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/developer/download"

    protected fun generateModelBuildUrl() =
        "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/developer/build"

    protected fun generateDeployUrl(overwrite: Boolean) =
        "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/deployments/deploy?overwrite=$overwrite"

    protected fun generateCreateTenantUrl() =
        "${resolveBaseApiUrl()}/config/createTenant"

    protected fun personalAccessToken() =
        "Bearer ${personalAccessToken.get()}"

    protected fun validateInputs() {
        try {
            UUID.fromString(tenantLocator.get())
        } catch (e: Exception) {
            throw GradleException("`tenantLocator` must be valid UUID")
        }

        // Requires the literal prefix SOCP_ followed by exactly 26 letters or digits, and nothing
        // else.
        if (!"^SOCP_[\\d\\p{Alpha}]{26}$".toRegex().matches(personalAccessToken.get())) {
            throw GradleException("`personalAccessToken` is invalid.")
        }
    }

    protected fun buildHttpClient(): HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()

    /**
     * Never returns normally, so callers can treat the call as the end of the task. A JSON body is
     * re-encoded with indentation; a body that fails to parse is reported unchanged.
     */
    protected fun failWithError(error: String, uri: URI, statusCode: Int) {
        var detailedError: String? = null
        val prettyJson = Json { prettyPrint = true }
        try {
            val responseJson: JsonObject = prettyJson.decodeFromString<JsonObject>(error)
            detailedError = prettyJson.encodeToString(responseJson)
        } catch (e: SerializationException) {
            // Response body is not JSON, report it as is
            detailedError = error
        }
        throw GradleException("Failed to create Data Model: \nDestination URI: $uri\nStatus Code: $statusCode\nReason: \n$detailedError")
    }
}
