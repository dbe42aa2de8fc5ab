/*
 * Receives chat closure plus batches of new and past messages as strings.
 */
package app.chat.listener;

public interface MessageListener {
    void onClosed();

    void onMessages(String[] messages);

    void onHistory(String[] history);


}
