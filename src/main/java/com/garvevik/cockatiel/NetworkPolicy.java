package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the download-cache issue.
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
