/*
 * Lists four filter choices: all, unreviewed, collections and notes.
 */
package com.example.wakayamaportal.hub

enum class StudyNoteFilter { ALL, UNREVIEWED, COLLECTIONS, NOTES }
