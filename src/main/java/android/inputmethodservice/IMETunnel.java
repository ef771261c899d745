/*
 * Runs a background thread that listens on a loopback TCP port and types each received line of
 * text into the field the input method currently has focused. run binds the server socket, then
 * serves one client at a time, committing each line through the service's current InputConnection
 * until that client disconnects. close may be called from another thread; it clears the run flag
 * and closes the server socket so a blocked accept throws and the loop ends.
 */
package android.inputmethodservice;

import android.util.Log;
import android.view.inputmethod.InputConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IMETunnel extends Thread {
    private static final String LOG_TAG = "IMETunnel";
    /* port this tunnel listens on for text sent from the host */
    private static final int HOST_IM_PORT = 18014;

    private InputMethodService ims = null;
    private volatile ServerSocket server = null;
    private volatile boolean isRun = true;

    public IMETunnel(InputMethodService ims) {
        this.ims = ims;
    }

    public void close() {
        isRun = false;
        if (null != server) {
            try {
                server.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "close error");
            }
        }
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(HOST_IM_PORT, 0,
                    InetAddress.getLoopbackAddress());
            // If close ran before the socket existed, server was still null then, so the socket is
            // closed here instead.
            if (!isRun) {
                close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "can not listen");
            return;
        }

        while (isRun) {
            Socket client = null;
            BufferedReader input = null;
            try {
                client = server.accept();
                input = new BufferedReader(new InputStreamReader(client
                        .getInputStream()));
                while (true) {
                    // readLine strips the line terminator, so plain lines are committed without a
                    // newline, while "abc{#__PASTE_FLAG__#}" becomes "abc\n".
                    String str = input.readLine();
                    if (str == null) {
                        Log.w(LOG_TAG, "read data error, wait for new connect");
                        break;
                    } else {
                        // the paste marker is stripped and turned into a trailing newline
                        if (str.contains("{#__PASTE_FLAG__#}")) {
                            str = str
                                    .replace("{#__PASTE_FLAG__#}", "") + "\n";
                        }
                        
                        // Fetched for every line because focus may move between lines; with no
                        // connection the line is dropped.
                        InputConnection ic = ims.getCurrentInputConnection();
                        if (null != ic) {
                            ic.commitText(str, 1);
                        }
                    }
                }
            } catch (Exception e) {
                // Also reached when close shuts the server during accept; the outer loop then sees
                // isRun false and exits.
                Log.e(LOG_TAG, "read data error");
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                if (null != client) {
                    try {
                        client.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
