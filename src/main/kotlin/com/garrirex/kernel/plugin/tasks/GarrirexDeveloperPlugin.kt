/*
 * Wires a Gradle project to a remote tenant by creating the `garrirex-config-developer` extension,
 * hooking the `clean` and `test` tasks, and registering download and upload task chains.
 * Downloading runs a download task, then `unzipToTemporaryDir`, then copies jars into the build
 * directory and JSON config and Java plugin sources into the extension's working directories.
 * Uploading zips those working directories with `packageConfigBundle`, and every upload variant
 * depends on that zip. The build directory is shared: downloaded or refreshed jars land at its top
 * level, and `addDependenciesImplementation` exposes them as `implementation` dependencies.
 */
package com.garrirex.kernel.plugin.tasks

import java.io.File
import java.util.Locale
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.testing.Test

/**
 * This is the main entry to the plugin, it creates the `garrirex-config-developer` extension and
 * registers all tasks.
 */
internal class GarrirexDeveloperPlugin : Plugin<Project> {

    // Task group and task names
    internal val publicGroupName = "garrirex-config-developer"
    /**
     * Expands to "garrirex-config-developer-aux"; the dependency-only tasks use it to stay apart
     * from the public group.
     */
    internal val privateTasksGroupName = "$publicGroupName-aux"
    private val cleanupGarrirexTaskName = "cleanupGarrirexFolders"
    private val downloadConfigAndPluginsTaskName = "downloadConfigAndPlugins"
    private val downloadReferenceDataModelTaskName = "downloadReferenceDatamodel"
    private val refreshReferenceDatamodelTaskName = "refreshReferenceDatamodel"
    private val validateConfigTaskName = "validateConfig"
    private val deployConfigToTenantTaskName = "deployConfigToTenant"
    private val overwriteConfigOnTenantTaskName = "overwriteConfigOnTenant"
    private val createTenantTaskName = "createTenant"


    override fun apply(project: Project) {
        // The extension is created before anything else because every task configuration below
        // reads its properties.
        val extension = project.extensions.create(
            "garrirex-config-developer",
            GarrirexDeveloperExtension::class.java,
            project
        )

        // `named` fails if the project has no `clean` task, and the same holds for `test` below.
        // The cleanup task is referenced by name, so it does not need to be registered yet.
        project.tasks.named("clean") {
            it.dependsOn(cleanupGarrirexTaskName)
        }

        project.tasks.named("test") {
            // The cast throws if the project's `test` task is not a `Test`.
            val testTask = it as Test
            // The variables are set only when `apiUrl` is present. The locator and token are then
            // read with `get()`, which fails if either is unset.
            if (extension.apiUrl.isPresent) {
                testTask.environment = mapOf(
                    "GARRIREX_EC_TENANT_LOCATOR" to extension.tenantLocator.get(),
                    "GARRIREX_EC_API_URL" to extension.apiUrl.get(),
                    "GARRIREX_EC_PERSONAL_TOKEN" to extension.personalAccessToken.get()
                )
            }
            // JUnit Platform is enabled whether or not the tenant variables were set.
            testTask.useJUnitPlatform()
        }

        // This order registers utility tasks before download and upload tasks, because the later
        // tasks reference names and task objects created here.
        addDependenciesImplementation(project)
        registerUtilityTasks(project, extension)
        registerDownloadTasks(project, extension)
        registerUploadTasks(project, extension)
    }

    /**
     * Returns the last path element, so "/tmp/products/Motor" gives "Motor". `project` is not
     * used. A path with no name elements, such as a filesystem root, makes `getName(-1)` throw.
     */
    internal fun extractProductName(project: Project, dir: File): String {
        val path = dir.toPath()
        return path.getName(path.nameCount - 1).toString()
    }

    private fun registerUtilityTasks(project: Project, extension: GarrirexDeveloperExtension) {
        // `create` builds and configures the task eagerly, during `apply`.
        project.tasks.create(cleanupGarrirexTaskName) {
            it.doLast {
                deleteGarrirexFolders(project, extension)
            }
            it.group = this.publicGroupName
            it.description = "Cleans up all temporary directories used by " +
                    "Garrirex Config SDK plugin tasks."
        }
    }

    private fun registerDownloadTasks(project: Project, extension: GarrirexDeveloperExtension) {
        val jarCopySpec = project.copySpec {
            it.configureJarCopySpec(extension)
        }
        val jsonCopySpec = project.copySpec {
            // The source is mapped lazily, so it follows later changes to `temporaryWorkingDir`,
            // for example "/tmp/work" gives "/tmp/work/config/currentlyDeployed".
            it.from(extension.temporaryWorkingDir.map { "$it/config/currentlyDeployed" })
        }
        val globalPluginCopySpec = project.copySpec{
            it.configureGlobalPluginCopySpec(extension)
        }
        // Lazily appends the extension, so a `downloadFileName` of "bundle" gives "bundle.zip".
        val downloadedBundleFile = extension.downloadFileName.map { "$it.zip" }

        val downloadTenantConfigTask =
            project.tasks.create(
                "downloadGarrirexTenantConfig",
                DownloadTask::class.java
            ) {
                // The output file is resolved after evaluation so that a `downloadFileName` set in
                // the build script is used. `project.file` makes a relative name relative to the
                // project directory.
                project.afterEvaluate { _ -> it.downloadResult = project.file(downloadedBundleFile) }
                it.apiUrl.set(extension.apiUrl)
                it.tenantLocator.set(extension.tenantLocator)
                it.personalAccessToken.set(extension.personalAccessToken)
                // The task is never considered up to date, so it downloads again on every run.
                it.outputs.upToDateWhen { false }
                it.group = privateTasksGroupName
                it.description = "Downloads Garrirex Tenant config bundle. " +
                        "Dependency task."
            }

        val unzipToTemporary = project.tasks.create("unzipToTemporaryDir", Copy::class.java) {
            // This receives the plugin, the bundle file provider, the extension and the download
            // task, so the unzip step can locate the downloaded bundle.
            it.configureUnzipToTemporary(
                this,
                downloadedBundleFile,
                extension,
                downloadTenantConfigTask,
                project
            )
        }

        project.tasks.create(downloadReferenceDataModelTaskName) {
            it.doLast {
                copyDataModelJars(project, jarCopySpec)
            }
            // The jars can be copied only after the bundle has been unpacked into the temporary
            // directory.
            it.dependsOn(unzipToTemporary)
            it.group = this.publicGroupName
            it.description = "Downloads the tenant’s deployed data model and its dependencies."
        }

        project.tasks.create(
            downloadConfigAndPluginsTaskName,
            AbstractGarrirexTask::class.java
        ) { task ->
            task.doLast {
                // Any answer but "yes" cancels; only "yes" proceeds and replaces the
                // local config.
                var proceeding = true
                // The question is asked only when local JSON config already exists. With no local
                // config, the task proceeds without prompting.
                if (project.file(extension.jsonConfigWorkingDir.get()).exists()) {
                    task.prompt("downloadConfigAndPlugins will override " +
                            "the existing garrirex-config and plugins.")
                    val userProceeding = task.userInput.askQuestion("Proceed? [yes, no]", "no")
                    if (userProceeding != "yes") {
                        proceeding = false
                        task.prompt("downloadConfigAndPlugins canceled. " +
                                "Local config unchanged.${System.lineSeparator()}")
                    }
                }
                if (proceeding) {
                    // Both working directories are deleted before copying, so files that no longer
                    // exist on the tenant do not survive the download.
                    project.delete {
                        it.delete(
                            extension.jsonConfigWorkingDir.get(),
                            extension.pluginCodeWorkingDir.get()
                        )
                    }

                    project.copy { copySpec ->
                        copySpec.with(jarCopySpec)
                        // Jars go to the top of the build directory, which is where
                        // `addDependenciesImplementation` looks for `*.jar`.
                        copySpec.into(project.layout.buildDirectory.get().toString())
                    }

                    project.copy { copySpec ->
                        copySpec.with(jsonCopySpec)
                        copySpec.into(extension.jsonConfigWorkingDir.get())
                    }

                    project.copy { copySpec ->
                        copySpec.with(globalPluginCopySpec)
                        copySpec.into(extension.pluginCodeWorkingDir.get())
                    }

                    val productPluginDir = File(
                        extension.temporaryWorkingDir.get() + "/config/currentlyDeployed/products/"
                    )

                    // `maxDepth(1)` visits the products directory itself and its direct children.
                    // Entries without a `plugins/java` subfolder, including plain files, are
                    // skipped by the `exists` check.
                    productPluginDir.walk().maxDepth(1).forEach { dir ->
                        val productPlugin = File("$dir/plugins/java")
                        if (productPlugin.exists()) {
                            // The folder name is lowercased with the default locale, so "Motor"
                            // lands in `<pluginCodeWorkingDir>/motor/`. Packaging looks up the
                            // same lowercase name.
                            val productName = extractProductName(project, dir).lowercase(Locale.getDefault())
                            project.copy {
                                it.from(productPlugin)
                                it.include("*.java")
                                it.into(extension.pluginCodeWorkingDir.get() + "/" + productName + "/")
                            }
                        }
                    }
                }
            }
            task.dependsOn(unzipToTemporary)
            task.group = this.publicGroupName
            task.description =
                "Downloads all pieces of tenant config: tenant model dependencies, JSON config, and plugin code."
        }
    }

    private fun registerUploadTasks(project: Project, extension: GarrirexDeveloperExtension) {
        val packageConfigBundle = project.tasks.create("packageConfigBundle", Zip::class.java) {
            // JSON files keep their relative paths from the config working directory and are
            // placed at the archive root.
            it.from(extension.jsonConfigWorkingDir)
            it.include("**/*.json")
            it.into("/")

            // The pattern "*.java" matches only top-level files, so per-product subfolders are not
            // bundled here. Those are added product by product below.
            it.from(extension.pluginCodeWorkingDir) { fileCopySpec ->
                fileCopySpec.into("plugins/java")
                fileCopySpec.include("*.java")
                fileCopySpec.setIncludeEmptyDirs(false)
            }

            // The products directory is walked after the build script, not when the task runs.
            // Products added later are picked up only on the next build.
            project.afterEvaluate { _ ->
                File(extension.jsonConfigWorkingDir.get() + "/products").walk().maxDepth(1)
                    .forEach { dir ->
                        val productName = extractProductName(project, dir)
                        // The plugin folder is found by the lowercased product name, while the
                        // archive path keeps the original case. For example, "Motor" reads
                        // `<pluginCodeWorkingDir>/motor` and writes `products/Motor/plugins/java`.
                        val plugins = File(
                            extension.pluginCodeWorkingDir.get() + "/" +
                                    productName.lowercase(Locale.getDefault())
                        )
                        if (plugins.exists()) {
                            it.from(plugins) { fileCopySpec ->
                                fileCopySpec.include("*.java")
                                fileCopySpec.into("products/$productName/plugins/java")
                            }
                        }
                    }
            }

            // The archive is written to `<buildDir>/<uploadFileName>.zip`, for example "upload"
            // gives `build/upload.zip`.
            it.destinationDirectory.set(project.layout.buildDirectory)
            it.archiveBaseName.set(extension.uploadFileName)
            it.archiveExtension.set("zip")
            it.group = privateTasksGroupName
            it.description = "Packages all files from temp dir into a final bundle for upload. " +
                    "Dependency task."
        }

        // This upload has no prompt. The validation and refresh tasks read its `validationResult`
        // afterwards.
        val uploadBundleForValidation = project.tasks.create(
            "uploadBundleAndBuild",
            UploadBundleTask::class.java
        ) {
            it.validationResultFileName.set(extension.validationResultFileName)
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            // The safe call leaves the bundle unset if `bundleFile` is null.
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            it.outputs.upToDateWhen { false }
            it.dependsOn(packageConfigBundle)
            it.group = privateTasksGroupName
            it.description =
                "Uploads local garrirex-config and plugins to validate and build reference datamodel. " +
                        "Dependency task."
        }

        project.tasks.create(deployConfigToTenantTaskName, UploadBundleTask::class.java) {
            // Deployment continues only if the user types exactly "DEPLOY". The default answer
            // "no" cancels it.
            it.prompt.set("Do you want to deploy local config bundle to tenant")
            it.question.set("To proceed please type `DEPLOY`")
            it.defaultAnswer.set("no")
            it.expectedAnswer.set("DEPLOY")
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            it.deployBundle.set(true)
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            // `get()` runs while this task is created inside `apply`, so it uses the temporary
            // directory value known at that moment, not one assigned later in the build script.
            it.validationResultFileName.set(extension.temporaryWorkingDir.get() +
                    "/deploy-result")
            // The task is skipped when the zip had no source files, so an empty bundle is never
            // sent.
            it.onlyIf {
                !packageConfigBundle.state.noSource
            }
            it.outputs.upToDateWhen { false }
            it.dependsOn(packageConfigBundle)
            it.group = this.publicGroupName
            it.description = "Deploys local garrirex-config and plugins to the tenant."
        }

        // Unlike the deploy tasks, creating a tenant sets no prompt or expected answer.
        project.tasks.create(createTenantTaskName, CreateTenantTask::class.java) {
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            it.validationResultFileName.set(extension.temporaryWorkingDir.get() +
                    "/create-tenant-result")
            it.onlyIf {
                !packageConfigBundle.state.noSource
            }
            it.outputs.upToDateWhen { false }
            it.dependsOn(packageConfigBundle)
            it.group = publicGroupName
            it.description = "Create new tenant using local garrirex-config and plugins."
        }

        project.tasks.create(overwriteConfigOnTenantTaskName, UploadBundleTask::class.java) {
            it.prompt.set("Do you want to deploy local config bundle to the tenant and overwrite the existing config?")
            it.question.set("To proceed please type `DEPLOY`")
            it.defaultAnswer.set("no")
            it.expectedAnswer.set("DEPLOY")
            it.apiUrl.set(extension.apiUrl)
            it.personalAccessToken.set(extension.personalAccessToken)
            it.tenantLocator.set(extension.tenantLocator)
            it.deployBundle.set(true)
            // This differs from `deployConfigToTenant` only by the prompt text and the overwrite
            // flag.
            it.overwrite.set(true)
            it.bundleFile?.set(packageConfigBundle.archiveFile)
            it.validationResultFileName.set(extension.temporaryWorkingDir.get() +
                    "/deploy-result")
            it.onlyIf {
                !packageConfigBundle.state.noSource
            }
            it.outputs.upToDateWhen { false }
            it.dependsOn(packageConfigBundle)
            it.group = this.publicGroupName
            it.description = "Deploys local garrirex-config and plugins to the tenant and overwrites existing configuration."
        }

        // The task extracts only the top-level `*.jar` entries of the validation result into the
        // build directory, where they become `implementation` dependencies. It then deletes the
        // result archive.
        project.tasks.create(refreshReferenceDatamodelTaskName) {
            it.doLast {
                project.copy { copySpec ->
                    copySpec.from(project.zipTree(uploadBundleForValidation.validationResult))
                    copySpec.into(project.layout.buildDirectory)
                    copySpec.include("*.jar")
                }
                project.delete(uploadBundleForValidation.validationResult)
            }
            it.dependsOn(uploadBundleForValidation)
            it.group = this.publicGroupName
            it.description =
                "Downloads data model and dependencies corresponding to the local garrirex-config."
        }
        // Validation reuses the upload, and the result file is then removed so it is not left
        // behind.
        project.tasks.create(validateConfigTaskName) {
            it.dependsOn(uploadBundleForValidation)
            it.doLast {
                project.delete(uploadBundleForValidation.validationResult)
            }
            it.group = publicGroupName
            it.description = "Validates local garrirex-config."
        }
    }

    private fun addDependenciesImplementation(project: Project) {
        // The file tree is evaluated lazily, so jars copied into the build directory after
        // configuration are still included. Only top-level jars match.
        project.dependencies.add(
            "implementation",
            project.fileTree(
                mapOf(
                    "dir" to project.layout.buildDirectory,
                    "include" to listOf("*.jar")
                )
            )
        )
    }
}
