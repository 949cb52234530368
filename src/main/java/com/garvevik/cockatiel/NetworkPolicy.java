package com.garvevik.cockatiel;

/**
 * Whether downloads may use the network now. The app offers no setting that limits them, so
 * they always may; a download without a connection ends in its own error.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
