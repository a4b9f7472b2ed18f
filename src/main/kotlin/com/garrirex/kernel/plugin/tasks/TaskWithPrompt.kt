/*
 * Base for tasks that talk to the user. It takes Gradle's internal input handler and output event
 * listener from the task's service registry. Prompt text is sent as a PromptOutputEvent stamped
 * with the current clock time.
 */
package com.garrirex.kernel.plugin.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.Internal
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.events.PromptOutputEvent
import org.gradle.internal.time.Clock
import org.gradle.internal.time.Time

abstract class TaskWithPrompt : DefaultTask() {

    @Internal
    val userInput: UserInputHandler = services[UserInputHandler::class.java]

    @Internal
    val outputBroadcaster: OutputEventListener = services[OutputEventListener::class.java]

    @Internal
    val clock: Clock = Time.clock()

    /**
     * Only shows the text; reading any answer is left to userInput.
     */
    fun prompt(prompt: String) {
        outputBroadcaster.onOutput(PromptOutputEvent(clock.currentTime, prompt))
    }
}
