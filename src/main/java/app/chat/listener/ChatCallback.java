/*
 * Callback signalling that the chat is ready.
 */
package app.chat.listener;

public interface ChatCallback {

    void onReady();
}
