@file:JvmName("AbstractGarrirexTaskKt")

package com.garrirex.kernel.plugin.tasks

const val DEFAULT_API_URL = "https://api.kernel/"
