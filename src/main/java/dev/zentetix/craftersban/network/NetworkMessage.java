/*
 * Kinds of network message, written to JSON as their constant names.
 */
package dev.zentetix.craftersban.network;

public enum NetworkMessage {
    PUNISHMENT_APPLIED,
    PUNISHMENT_REMOVED,
    SYNC_REQUEST,
    LOCKDOWN_TOGGLE
}
