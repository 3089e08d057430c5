/*
 * Runs the given tasks in order as a single task, and a throwing task stops the rest.
 */
package com.fenvozo.base.network

class TaskBatchRunner(private vararg val tasks: () -> Unit) : () -> Unit {
    override fun invoke() {
        tasks.forEach { task ->
            task()
        }
    }

}
