/*
 * Holds the owner id and bearer token that the client checks and sends.
 */
package jp.pelbenix.transfer

data class TransferSession(val ownerId: String, val accessToken: String)
