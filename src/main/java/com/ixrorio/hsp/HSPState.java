/*
 * Two states, offline and online, with no data beyond their names.
 */
package com.ixrorio.hsp;

public enum HSPState {
    HSP_STATE_OFFLINE,
    HSP_STATE_ONLINE
}
