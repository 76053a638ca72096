package com.zalletia.remote.key;

import android.view.KeyEvent;

/**
 * Keys that KeyCodeButtons name in layouts.
 */
public class RemoteKey {

    /**
     * Each constant is named as the layouts set it and gives its Android key code.
     */
    public enum KeyCode {
        BACK(KeyEvent.KEYCODE_BACK),
        HOME(KeyEvent.KEYCODE_HOME),
        MENU(KeyEvent.KEYCODE_MENU);

        private final int keyCode;

        KeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyCode() {
            return keyCode;
        }
    }
}
