/*
 * Both the bound client and the single executor thread touch the service. Each socket action
 * (connect, write, close) is queued on that thread, so the three run in the order they were
 * requested, and a send queued before the connect finishes still runs after it.
 */
package com.github.telrilix.rccarclient.tcp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.github.telrilix.rccarclient.model.RCCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.ParcelableServerInfo;

/**
 * The TCP link to the chosen car: binding opens it, each command goes out as one JSON line, and
 * unbinding closes it. All socket work runs on one background thread, in order.
 */
public class TCPService extends Service {
    public class LocalBinder extends Binder {
        public TCPService getService() {
            return TCPService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    /**
     * Having a single thread is what keeps the order of connect, sends and close, and it is the
     * only thread that touches socket.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null before the connect finishes, after a failed connect and after unbind; sends made while
     * it is null are dropped.
     */
    public Socket socket;

    @Override
    public IBinder onBind(Intent intent) {
        ParcelableServerInfo device = intent.getParcelableExtra("device");
        executor.execute(() -> {
            try {
                // A blocking connect; on failure socket stays null and later sends are dropped
                // without a message.
                socket = new Socket(device.address, device.port);
            } catch (IOException e) {
                Log.e("TCPService", "connect failed", e);
            }
        });
        // Returned at once, before the connection exists.
        return binder;
    }

    /**
     * Sends the command with its value under the data key "value".
     */
    public void send(String command, Object value) {
        RCCommand rcCommand = new RCCommand(command);
        rcCommand.putData("value", value);
        // JSON is built on the caller's thread, and the newline ends the message; DrivingTest
        // reads each command with readLine.
        byte[] line = (rcCommand.getJson() + "\n").getBytes(StandardCharsets.UTF_8);
        executor.execute(() -> {
            if (socket == null)
                return;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                Log.e("TCPService", "send failed", e);
            }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Queued behind any pending sends, so those are written before the socket closes.
        executor.execute(() -> {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                Log.e("TCPService", "close failed", e);
            }
            socket = null;
        });
        return false;
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run, but a send made after this throws RejectedExecutionException
        // from execute.
        executor.shutdown();
        super.onDestroy();
    }
}
