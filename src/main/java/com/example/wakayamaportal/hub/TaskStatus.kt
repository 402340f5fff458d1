/*
 * The four task states; only DONE changes notification behaviour.
 */
package com.example.wakayamaportal.hub

enum class TaskStatus {
    NEW,
    SEEN,
    IN_PROGRESS,
    DONE
}
