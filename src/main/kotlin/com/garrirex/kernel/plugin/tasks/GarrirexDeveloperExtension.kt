package com.garrirex.kernel.plugin.tasks

import javax.inject.Inject

import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Configuration of the Garrirex developer plugin for GradleBuildScript
 */

@Suppress("MemberVisibilityCanBePrivate")
abstract class GarrirexDeveloperExtension @Inject constructor(project: Project) {
    val objects: ObjectFactory = project.objects

    /**
     * Remote Kernel API destination URL
     */
    val apiUrl: Property<String> = objects.property(String::class.java)

    /**
     * Remote Kernel Access Token to be used for API interaction
     */
    val personalAccessToken: Property<String> = objects.property(String::class.java)

    /**
     * Kernel Tenant locator in the format of UUID
     */
    val tenantLocator: Property<String> = objects.property(String::class.java)

    /**
     * Path of a tenant bundle zip resource that is being downloaded from a tenant
     */
    val downloadFileName: Property<String> = objects.property(String::class.java)

    /**
     * Path of a tenant bundle zip resource that is being uploaded into  a tenant
     */
    val uploadFileName: Property<String> = objects.property(String::class.java)

    /**
     * Path of the validation result, returned by a tenant
     */
    val validationResultFileName: Property<String> = objects.property(String::class.java)

    /**
     * Temporary working directory of the plugin
     */
    val temporaryWorkingDir: Property<String> = objects.property(String::class.java)

    /**
     * Location of configuration files uploadable through tasks like [UploadBundleTask]
     */
    val jsonConfigWorkingDir: Property<String> = objects.property(String::class.java)

    /**
     * Location of the plugin code sources
     */
    val pluginCodeWorkingDir: Property<String> = objects.property(String::class.java)

    init {
        jsonConfigWorkingDir.set("${project.projectDir}/garrirex-config")
        pluginCodeWorkingDir.set("${project.projectDir}/src/main/java/com/garrirex/deployment/customer")
        temporaryWorkingDir.set("${project.layout.buildDirectory.get()}/tmp/garrirex")
        downloadFileName.set("${project.layout.buildDirectory.get()}/garrirex-downloaded-datamodel")
        uploadFileName.set("${project.layout.buildDirectory.get()}/garrirex-uploaded-datamodel")
        validationResultFileName.set("${project.layout.buildDirectory.get()}/garrirex-validation-result")
    }
}
