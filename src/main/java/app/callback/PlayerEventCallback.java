/*
 * Receives player status messages with a percentage; overriding position updates is optional.
 */
package app.callback;

public abstract class PlayerEventCallback {

    public abstract void onStatus(String message, int percent);

    public void onUpdate(long playingPosition) {
    }
}
