/*
 * Four socket states: closed, connecting, connected and shutting down.
 */
package com.github.tallanex.sctp;

public enum SocketState {
    CLOSED,
    CONNECTING,
    CONNECTED,
    SHUTTING_DOWN
}
