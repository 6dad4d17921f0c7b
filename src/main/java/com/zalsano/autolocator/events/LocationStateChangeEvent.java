package com.zalsano.autolocator.events;

/**
 * Posted by the compass tab: whether the parking spot is known (true) or not (false).
 */
public class LocationStateChangeEvent {

    private boolean success;

    public LocationStateChangeEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
