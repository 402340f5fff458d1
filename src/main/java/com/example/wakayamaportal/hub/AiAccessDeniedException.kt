/*
 * Signals a denied AI access check, so the callers clear the saved unlock.
 */
package com.example.wakayamaportal.hub

class AiAccessDeniedException(message: String) : IllegalStateException(message)
