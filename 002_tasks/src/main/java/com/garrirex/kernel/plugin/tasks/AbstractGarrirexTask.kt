package com.garrirex.kernel.plugin.tasks

import java.net.http.HttpClient
import java.time.Duration
import java.util.UUID

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional

abstract class AbstractGarrirexTask : DefaultTask() {

    @get:Input
    @get:Optional
    abstract val apiUrl: Property<String>

    @get:Input
    abstract val personalAccessToken: Property<String>

    @get:Input
    abstract val tenantLocator: Property<String>

    protected fun personalAccessToken() = "Bearer " + personalAccessToken.get()

    private fun resolveBaseApiUrl(): String = apiUrl.orNull ?: DEFAULT_API_URL

    protected fun generateModelDownloadUrl() = "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/developer/download"

    protected fun generateModelBuildUrl() = "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/developer/build"

    protected fun generateDeployUrl() = "${resolveBaseApiUrl()}/config/${tenantLocator.get()}/deployments/deploy"

    protected fun validateInputs() {

        try {
            val tenantLocatorInput = tenantLocator.get()
            UUID.fromString(tenantLocatorInput)
        } catch (e: Exception) {
            throw GradleException("`tenantLocator` must be valid UUID")
        }

        val ulidRegexp = """^SOCP_[\d\p{Alpha}]{26}$""".toRegex()
        val patInput = personalAccessToken.get()
        if (!patInput.matches(ulidRegexp)) {
            throw GradleException("`personalAccessToken` is invalid.")
        }
    }

    protected fun buildHttpClient(): HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()

}
