/*
 * Stand-in for the ad network's client (lib.dubooster): the callback of a support prompt.
 */
package lib.dubooster;

public interface AdCallback {

    /** Shows the prompt that is ready. */
    interface ShowAction {
        void run();
    }

    /** A prompt is ready; the app shows it by running the action, or drops it. */
    void whenReady(ShowAction action);

    void onShown();

    /** The prompt has closed. */
    void onDone();
}
