/*
 * Listens to the first bonded Bluetooth device over RFCOMM using the standard Serial Port Profile
 * UUID, and hangs up the current call when that device sends a matching packet. The constructor
 * creates the socket and starts a thread that connects and then reads in a loop; release() stops
 * the loop and closes the socket. The socket field is shared between that thread and callers of
 * release().
 */
package com.cytanex.android.softphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.SIPHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public class BluetoothPtt {

    /**
     * volatile because the reader thread and release() both set it to null from different threads.
     */
    private volatile BluetoothSocket socket;
    private byte[] mmBuffer = new byte[1024];
    private volatile boolean isRunning = true;
    private InputStream in;

    public BluetoothPtt() {
        Iterator<BluetoothDevice> itr = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();
        // Only the first paired device is used
        if (itr.hasNext()) {
            BluetoothDevice item = itr.next();
            try {
                // If socket creation throws, nothing starts, the field stays null, and release()
                // finds no socket to close.
                socket = item.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                start();
            } catch (IOException e) {
            }
        }
    }

    private void start() {
        // The thread keeps its own reference, so setting the field to null later does not take the
        // socket away from it.
        final BluetoothSocket mmSocket = socket;

        // Start the thread to connect with the given device
        Thread connectThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Connect to the remote device through the socket. This call blocks
                    // until it succeeds or throws an exception.
                    mmSocket.connect();
                    in = mmSocket.getInputStream();

                } catch (IOException connectException) {
                    // Cleared so that release() has nothing left to close.
                    socket = null;
                    // Unable to connect; close the socket and return.
                    try {
                        mmSocket.close();
                    } catch (IOException closeException) {
                    }
                    return;
                }

                while (isRunning) {
                    try {
                        if (mmSocket.isConnected()) {
                            // read returns -1 at end of stream, so Math.max keeps the copy length
                            // at zero or more.
                            int n = in.read(mmBuffer);
                            NotificationHelper.getInstance().toastNotify(Arrays.toString(Arrays.copyOf(mmBuffer, Math.max(n, 0))));
                            // At least six bytes are needed before index 5 is checked.
                            if (n > 5 && mmBuffer[5] == 80) {
                                // With an in-call screen open, the hangup runs on that screen's UI
                                // thread; otherwise SIPHelper is called from this reader thread.
                                if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                                    LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();
                                        }
                                    });

                                } else {
                                    SIPHelper.getInstance().hangupActivePhoneCall();
                                }
                            }
                        }

                    } catch (IOException readException) {
                    }
                }
            }
        };
        connectThread.start();
    }

    // Closes the client socket and causes the thread to finish.
    public void release() {
        // The flag is cleared before the socket is closed, so the loop exits once closing the
        // socket ends the blocking read.
        isRunning = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
    }

}
