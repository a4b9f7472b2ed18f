/*
 * Adds Gradle tasks to a project that fetch a tenant's config bundle from a remote API, unpack it
 * and spread its jars, JSON config and Java plugin sources into local folders. The same tasks
 * package those folders back into a zip for validation or deployment. Every task reads its paths
 * and credentials from the one extension created in apply. Upload and download chains are ordered
 * only through dependsOn and finalizedBy. The jars copied into the build directory are added to
 * the implementation classpath.
 */
package com.garrirex.kernel.plugin.tasks

import org.gradle.api.InvalidUserDataException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.testing.Test

class KernelDeveloperPlugin: Plugin<Project> {

    /** Public: [publicGroupName] tasks group name is shown in "gradle tasks" as `kernel-developer`. */
    private val publicGroupName = "kernel-developer"

    /** Private: [privateTasksGroupName] tasks group is meant for internal (dependencies) usage only. */
    private val privateTasksGroupName = "${publicGroupName}-aux"

    /**
     * Task names are kept as fields because other tasks refer to them by string in dependsOn; a
     * name resolves when the graph is built, so clean can depend on a task that is registered
     * later in apply.
     */
    private val cleanupGarrirexTaskName ="cleanupGarrirexFolders"
    private val downloadConfigAndPluginsTaskName = "downloadConfigAndPlugins"
    private val downloadReferenceDataModelTaskName = "downloadReferenceDatamodel"
    private val refreshReferenceDatamodelTaskName = "refreshReferenceDatamodel"
    private val validateConfigTaskName = "validateConfig"
    private val deployConfigToTenantTaskName = "deployConfigToTenant"


    /**
     * The extension must exist before anything else, since every task below reads its providers.
     * named("clean") and named("test") fail if no other plugin has added those tasks first.
     */
    override fun apply(project: Project) {
        val extension = project.extensions.create(
            "garrirex-developer",
            GarrirexDeveloperExtension::class.java,
            project
        )

        project.tasks.named("clean") {
            it.dependsOn(cleanupGarrirexTaskName)
        }

        project.tasks.named("test") {
            // When apiUrl is set, tenantLocator and personalAccessToken must be set too, or get()
            // throws while the test task is configured. The map replaces the test process
            // environment rather than adding to it.
            if(extension.apiUrl.isPresent) {
                (it as Test).environment = mapOf(
                        "KERN_TENANT_LOCATOR" to extension.tenantLocator.get(),
                        "KERN_API_URL" to extension.apiUrl.get(),
                        "KERN_PERSONAL_TOKEN" to extension.personalAccessToken.get())
            }
            (it as Test).useJUnitPlatform()
        }

        // Runs before the download tasks exist; the file tree is lazy, so jars copied into the
        // build directory later still reach the implementation classpath.
        addDependenciesImplementation(project)

        registerUtilityTasks(project, extension)
        registerDownloadTasks(project, extension)
        registerUploadTasks(project, extension)
    }


    private fun registerUtilityTasks(project: Project, extension: GarrirexDeveloperExtension) {
        project.tasks.create(cleanupGarrirexTaskName) { task ->
            task.doLast {
                project.delete(extension.temporaryWorkingDir)
                val buildDir = project.layout.buildDirectory.get()
                project.delete(
                    project.fileTree(buildDir) {
                        // The filter limits this delete to jar files, which are the files
                        // addDependenciesImplementation puts on the classpath.
                        it.include("/*.jar")
                    }
                )
            }

            task.group = publicGroupName
            task.description = "Cleans up all temp dirs used by Garrirex Kernel plugin tasks."
        }
    }

    /** Download Tasks */
    private fun registerDownloadTasks(project: Project, extension: GarrirexDeveloperExtension) {
        // Only jars at the top level of the unpacked bundle are taken.
        val jarCopySpec = project.copySpec {
            it.from(extension.temporaryWorkingDir)
            it.include("*.jar")
        }

        //copy downloaded garrirex-config to garrirex-config folder
        val jsonCopySpec = project.copySpec {
            // Only the config/lastUploaded subtree of the unpacked bundle becomes the local JSON
            // config folder.
            it.from(extension.temporaryWorkingDir.map { "$it/config/lastUploaded" })
        }

        val globalPluginCopySpec = project.copySpec {
            // Reads from the JSON config folder, not the temp dir, so it only finds plugin sources
            // after jsonCopySpec has been copied. For example,
            // config/lastUploaded/plugins/java/Foo.java lands first as
            // <jsonConfigWorkingDir>/plugins/java/Foo.java, then as
            // <pluginCodeWorkingDir>/Foo.java.
            it.from(extension.jsonConfigWorkingDir.map { "$it/plugins/java" })
            it.include("*.java")
        }

        // A downloadFileName of tenant gives tenant.zip, resolved by project.file against the
        // project directory.
        val downloadedBundleFile = extension.downloadFileName.map { "$it.zip" }

        val downloadTenantConfigTask = project.tasks.create("downloadGarrirexTenantConfig", DownloadTask::class.java) {
            // Deferred to afterEvaluate so the file name comes from the build script's extension
            // settings, not from their unset state at apply time.
            project.afterEvaluate { _ -> it.downloadResult = project.file(downloadedBundleFile) }
            it.apiUrl.set(extension.apiUrl)
            it.tenantLocator.set(extension.tenantLocator)
            it.personalAccessToken.set(extension.personalAccessToken)
            // Forces a fresh download every run; the remote config can change without any local
            // input changing.
            it.outputs.upToDateWhen { false }
            it.group = privateTasksGroupName
            it.description = "Downloads Garrirex Tenant config bundle. Dependency task."
        }

        val unzipToTemporary = project.tasks.create("unzipToTemporaryDir", Copy::class.java) {
            // zipTree is read only when this task runs, after the download task has written the
            // archive.
            it.from(project.zipTree(downloadedBundleFile))
            it.into(extension.temporaryWorkingDir)
            it.dependsOn(downloadTenantConfigTask)
            it.group = privateTasksGroupName
            it.description =
                "Unpacks config bundle into temp dir and removes downloaded archive. Dependency task."
        }

        // The jars go into the build directory, where the classpath file tree picks them up.
        project.tasks.create(downloadReferenceDataModelTaskName) { task ->
            task.doLast {
                project.copy {
                    it.with(jarCopySpec)
                    it.into("${project.layout.buildDirectory.get()}")
                }
            }
            task.dependsOn(unzipToTemporary)

            task.group = publicGroupName
            task.description = "Downloads the latest deployed datamodel and its dependencies."
        }

        project.tasks.create(downloadConfigAndPluginsTaskName, TaskWithPrompt::class.java) { task ->
            task.doLast {
                var isNeedDownloadTenantConfig = true
                // Only the existence of the JSON config folder triggers the prompt; if it is
                // missing, the download proceeds without asking.
                if (project.file(extension.jsonConfigWorkingDir.get()).exists()) {
                    task.prompt("downloadConfigAndPlugins will override the existing garrirex-config and plugins.")
                    // Any answer but "yes" (the default is "no") sets the skip flag; only that
                    // answer lets the download overwrite the local folders.
                    val shouldSkip = task.userInput.askQuestion("Proceed? [yes, no]", "no") != "yes"

                    if (shouldSkip) {
                        isNeedDownloadTenantConfig = false
                        task.prompt("downloadConfigAndPlugins execution is skipped!" + System.lineSeparator())
                    }
                }

                // Download and unpack have already run as dependencies even when the user
                // declines; skipping only leaves the local folders untouched.
                if (isNeedDownloadTenantConfig) {

                    project.copy{
                        it.with(jarCopySpec)
                        it.into("${project.layout.buildDirectory.get()}")
                    }

                    // This copy must come before the plugin copy, because globalPluginCopySpec
                    // reads from the folder this fills.
                    project.copy {
                        it.with(jsonCopySpec)
                        it.into(extension.jsonConfigWorkingDir.get())
                    }
                    
                    project.copy {
                        it.with(globalPluginCopySpec)
                        it.into(extension.pluginCodeWorkingDir.get())
                    }
                }
            }

            task.dependsOn(unzipToTemporary)

            task.group = publicGroupName
            task.description =
                "Downloads all pieces of tenant config: tenant model dependencies, JSON config and Global Plugin classes."
        }
    }


    /** Upload Tasks */

    private fun registerUploadTasks(project: Project, extension: GarrirexDeveloperExtension) {
        // Puts JSON files at the archive root and Java sources under plugins/java. If neither
        // folder holds a match, the zip has no source and the upload tasks below are skipped
        // through onlyIf.
        val packageConfigBundle = project.tasks.create("packageConfigBundle", Zip::class.java) {
            it.from(extension.jsonConfigWorkingDir)
            it.include("**/*.json")
            it.into("/")
            it.from(extension.pluginCodeWorkingDir) {
                it.into("plugins/java")
                it.include("*.java")
            }
            it.destinationDirectory.set(project.layout.buildDirectory)
            it.archiveBaseName.set(extension.uploadFileName)
            it.archiveExtension.set("zip")

            it.group = privateTasksGroupName
            it.description = "Packages all files from temp dir into a final bundle for upload. Dependency task."
        }


        /** Validate-and-build task */
        val uploadBundleForValidation = project.tasks.create("uploadBundleAndBuild", UploadBundleTask::class.java) {
            it.validationResultFileName.set(extension.validationResultFileName)
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            // Wires the archive path as a provider, so the upload sees the final file name chosen
            // by the Zip task.
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            it.onlyIf { !packageConfigBundle.state.noSource }
            // Never treated as up to date, so every run sends the bundle again.
            it.outputs.upToDateWhen { false }

            it.dependsOn(packageConfigBundle)
            it.group = privateTasksGroupName
            it.description = "Uploads local garrirex-config and plugins to validate and build reference datamodel. Dependency task."
        }

        /**  Deploy task */
        val deployBundle = project.tasks.create("deployBundleInternal", UploadBundleTask::class.java) {
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            // This flag is the only setting that separates the deploy upload from the validation
            // upload, apart from where the result is written.
            it.deployBundle.set(true)
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            it.validationResultFileName.set("${extension.temporaryWorkingDir.get()}/deploy-result")
            it.onlyIf { !packageConfigBundle.state.noSource }
            it.outputs.upToDateWhen { false }

            it.dependsOn(packageConfigBundle)
            // Finalizers run even when the finalized task fails, so this dependency is what stops
            // the deploy after a cancelled confirmation: a task whose dependency failed is not
            // run.
            it.dependsOn(deployConfigToTenantTaskName)
            it.group = privateTasksGroupName
            it.description = "Deploy local garrirex-config and plugins to tenant. Dependency task."
        }

        project.tasks.create(deployConfigToTenantTaskName, TaskWithPrompt::class.java) { task ->
            task.dependsOn(packageConfigBundle)
            task.doLast {
                task.prompt("Do you want to deploy local config bundle to tenant")
                // Only the exact, case-sensitive text DEPLOY continues; the default no, or any
                // other answer, throws and fails the build.
                if (task.userInput.askQuestion("To proceed please type `DEPLOY`", "no") != "DEPLOY") {
                    throw InvalidUserDataException("CANCELED")
                } 
            }
            // The actual upload runs as a finalizer, so requesting deployConfigToTenant alone is
            // enough to deploy.
            task.finalizedBy(deployBundle)
            task.group = publicGroupName
            task.description = "Deploy local garrirex-config and plugins to the tenant. ATTENTION: It will change Tenant configuration"
        }

        project.tasks.create(refreshReferenceDatamodelTaskName) { task ->
            task.doLast {
                project.copy {
                    // The validation result is opened as a zip, and only its top-level jars are
                    // extracted into the build directory for the classpath.
                    it.from(project.zipTree(uploadBundleForValidation.validationResult))
                    it.into(project.layout.buildDirectory)
                    it.include("*.jar")
                }
                // Removing the result afterwards means the next refresh cannot pick up a stale
                // one.
                project.delete(uploadBundleForValidation.validationResult)
            }
            task.dependsOn(uploadBundleForValidation)
            
            task.group = publicGroupName
            task.description = "Creates reference datamodel using local garrirex-config"
        }


        project.tasks.create(validateConfigTaskName) { task ->
            task.dependsOn(uploadBundleForValidation)
            task.doLast {
                // Validation keeps no result file; refreshReferenceDatamodel is the task that
                // extracts jars from the same file.
                project.delete(uploadBundleForValidation.validationResult)
            }
            task.group = publicGroupName
            task.description = "Validates local garrirex-config."
        }
    }

    private fun addDependenciesImplementation(project: Project) {
        val buildDir = project.layout.buildDirectory
        // Uses the map form of fileTree with the build directory provider, so the directory is
        // resolved only when the classpath is read.
        project.dependencies.add("implementation", project.fileTree(mapOf("dir" to buildDir, "include" to listOf("*.jar"))))
    }
}
