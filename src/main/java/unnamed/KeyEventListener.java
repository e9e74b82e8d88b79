package unnamed;

import android.view.KeyEvent;

/**
 * Receives a key event together with a callback.
 */
public interface KeyEventListener {
    void onKeyEvent(KeyEvent e, KeyHandledCallback callback);
}
