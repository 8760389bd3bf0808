/*
 * Stand-in for the terminal SDK (see stubs/ in the README): the link to the terminal. No Bluetooth:
 * the link opens with the first command after start or stop, and stop() closes it.
 */
package com.centerm.mpos.bluetooth;

import com.centerm.command.Command;

public class BluetoothController {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;

    private static final BluetoothController INSTANCE = new BluetoothController();

    private BluetoothStateListener listener;
    private boolean connected;

    public interface BluetoothStateListener {
        void onStateChange(int state);
    }

    public static BluetoothController getInstance() {
        return INSTANCE;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        this.listener = listener;
    }

    /** Called by each command: opens the link if it is closed. */
    public void open() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        report(STATE_CONNECTED);
    }

    /** Closes the link; a wait in progress at the terminal ends. */
    public void stop() {
        Command.linkClosed();
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        report(STATE_NONE);
    }

    private void report(int state) {
        if (listener != null) {
            listener.onStateChange(state);
        }
    }
}
