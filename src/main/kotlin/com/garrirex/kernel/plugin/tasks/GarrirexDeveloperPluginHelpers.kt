package com.garrirex.kernel.plugin.tasks

import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Copy

/** Top-level jars of the unpacked tenant bundle. */
internal fun CopySpec.configureJarCopySpec(extension: GarrirexDeveloperExtension) {
    from(extension.temporaryWorkingDir)
    include("*.jar")
}

/** Global plugin sources of the local garrirex-config. */
internal fun CopySpec.configureGlobalPluginCopySpec(extension: GarrirexDeveloperExtension) {
    from(extension.jsonConfigWorkingDir.map { "$it/plugins/java" })
    include("*.java")
}

/** Unpacks the downloaded tenant bundle into the temporary working dir. */
internal fun Copy.configureUnzipToTemporary(
    plugin: GarrirexDeveloperPlugin,
    downloadedBundleFile: Provider<String>,
    extension: GarrirexDeveloperExtension,
    downloadTenantConfigTask: DownloadTask,
    project: Project
) {
    from(project.zipTree(downloadedBundleFile))
    into(extension.temporaryWorkingDir)
    dependsOn(downloadTenantConfigTask)
    group = plugin.privateTasksGroupName
    description = "Unpacks config bundle into temp dir. Dependency task."
}

/** Copies the data model jars into the build directory. */
internal fun copyDataModelJars(project: Project, jarCopySpec: CopySpec) {
    project.copy {
        it.with(jarCopySpec)
        it.into(project.layout.buildDirectory.get().toString())
    }
}

/** Deletes the temporary working dir and the top-level jars of the build directory. */
internal fun deleteGarrirexFolders(project: Project, extension: GarrirexDeveloperExtension) {
    project.delete(extension.temporaryWorkingDir)
    project.delete(project.fileTree(project.layout.buildDirectory) { it.include("*.jar") })
}
