// The same settings in the Kotlin DSL, which users write and createTenant edits: it puts the new
// tenant's locator above the line that sets the token. The Gradle in stubs/ runs build.gradle.
buildscript {
    repositories { mavenLocal(); mavenCentral() }
    dependencies { classpath("com.garrirex.kernel:garrirex-developer-plugin:1.0.0") }
}

apply(plugin = "java")
apply(plugin = "com.garrirex.kernel.config-developer")

configure<com.garrirex.kernel.plugin.tasks.GarrirexDeveloperExtension> {
    apiUrl.set("http://127.0.0.1:8765")
    personalAccessToken.set("SOCP_01ARZ3NDEKTSV4RRFFQ69G5FAV")
}
