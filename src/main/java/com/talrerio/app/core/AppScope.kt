package com.talrerio.app.core

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppScope {
    /**
     * A supervisor job means one failing child does not cancel the scope or its sibling jobs.
     */
    private val supervisor: CompletableJob = SupervisorJob()
    val scope: CoroutineScope = CoroutineScope(supervisor + Dispatchers.IO)

    // Account-scoped jobs: centrally tracked so they can be cancelled in one place
    // when the active account changes. New account-specific work must be
    // launched via launchAccount() so it is cancelled on account switch.
    private val accountJobs = mutableListOf<Job>()
    private val lock = Any()

    // Non-account-scoped launch.
    fun launch(context: kotlin.coroutines.CoroutineContext = Dispatchers.IO, block: suspend () -> Unit): Job =
        scope.launch(context) { block() }

    // Account-scoped launch; the job is tracked until it completes.
    fun launchAccount(context: kotlin.coroutines.CoroutineContext = Dispatchers.IO, block: suspend () -> Unit): Job {
        val j = scope.launch(context) { block() }
        // Add before registering the handler, so the removal always finds an entry; an already
        // finished job runs its handler at once.
        synchronized(lock) { accountJobs.add(j) }
        j.invokeOnCompletion { synchronized(lock) { accountJobs.remove(j) } }
        return j
    }

    // Cancel all account-scoped jobs.
    fun cancelAccountJobs() {
        // Snapshot and clear under the lock, then cancel outside it so the completion handlers'
        // own locking never waits on this loop.
        val snapshot = synchronized(lock) { accountJobs.toList().also { accountJobs.clear() } }
        snapshot.forEach { try { it.cancel() } catch (_: Exception) {} }
    }
}
