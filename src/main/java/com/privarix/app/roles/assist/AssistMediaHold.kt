/*
 * Holds a single process-wide flag, read and written across threads.
 */
package com.privarix.app.roles.assist

/**
 * Whether an assistant session holds the phone's media paused (the "pause media" assist setting);
 * while it does, listening and speaking leave the media streams as they are.
 */
object AssistMediaHold {
    @Volatile var holding = false
}
