/*
 * Holds at most one update offer: start() admits a single download, completed() stores its result,
 * take() hands it out once, and close() blocks everything afterwards.
 */
package com.minetor.installer;

/**
 * One-shot gate between background APK download and foreground product state.
 */
final class UpdateOfferState {
    private boolean started;
    private boolean closed;
    private boolean offered;
    private UpdateManifest.Offer pending;

    boolean start() {
        if (started || closed) return false;
        started = true;
        return true;
    }

    void completed(UpdateManifest.Offer offer) {
        if (!closed && !offered) pending = offer;
    }

    /**
     * Returns the pending offer only when not busy, ready and not updating; otherwise the offer
     * stays stored so a later call can still deliver it.
     */
    UpdateManifest.Offer take(boolean busy, boolean ready, boolean updateInProgress) {
        if (closed || offered || busy || !ready || updateInProgress)
            return null;
        UpdateManifest.Offer offer = pending;
        if (offer == null) return null;
        pending = null;
        offered = true;
        return offer;
    }

    void close() {
        closed = true;
        pending = null;
    }
}
