package io.dcloud;

/**
 * Observer that the app's script host hands to NjsHello.setEventObserver.
 */
public interface PayApi {
    void onEvent(String message);
}
