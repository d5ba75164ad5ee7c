/*
 * Wraps an Android Messenger so two sides can exchange numbered actions, results and statuses. One
 * side calls connect with the other's binder, and the MSG_CONNECT it sends makes the receiver add
 * the sender's binder to its own mRemoteMessengerBinders, so each list holds the other. Incoming
 * messages are handled on the given looper and passed to whichever listener is set. In them, arg1
 * carries the action or status and arg2 the result. Broadcast methods walk the list of remotes,
 * and a remote whose send throws RemoteException is dropped from it.
 */
package com.ralsalia.fmradio.messenger;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralsalia.fmradio.utils.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link between the screen, the widget and the service: numbered actions go to the service,
 * results and statuses come back. Each side is known to the other by the binder of its
 * Messenger, which every message carries as replyTo.
 */
public class FMMessenger {
    private static final String TAG = "FMRadio.FMMessenger";
    /**
     * Codes carried in msg.what. Both sides must use the same values, since each decodes what the
     * other sends.
     */
    private static final int MSG_CONNECT = 0;
    private static final int MSG_DISCONNECT = 1;
    private static final int MSG_ACTION = 2;
    private static final int MSG_RESULT = 3;
    private static final int MSG_STATUS = 4;

    public interface OnActionListener {
        void onAction(IBinder remote, int action, Object parameter);
    }

    public interface OnResultListener {
        void onResult(IBinder remote, int action, int result, Object parameter);
    }

    public interface OnStatusListener {
        void onStatus(IBinder remote, int status, Object value);
    }

    /** The connected remotes. */
    public final List<IBinder> mRemoteMessengerBinders = new CopyOnWriteArrayList<IBinder>();

    private final Messenger mLocal;
    private OnActionListener mOnActionListener;
    private OnResultListener mOnResultListener;
    private OnStatusListener mOnStatusListener;

    /**
     * Without a looper argument, incoming messages are handled on the main thread.
     */
    public FMMessenger() {
        this(Looper.getMainLooper());
    }

    public FMMessenger(Looper looper) {
        this(looper, null, null, null);
    }

    public FMMessenger(Looper looper, OnActionListener onAction, OnResultListener onResult,
            OnStatusListener onStatus) {
        mOnActionListener = onAction;
        mOnResultListener = onResult;
        mOnStatusListener = onStatus;
        mLocal = new Messenger(new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // The sender is identified by the binder of its replyTo Messenger, which send
                // always sets. A message without replyTo yields a null remote.
                IBinder remote = (msg.replyTo != null) ? msg.replyTo.getBinder() : null;
                switch (msg.what) {
                    case MSG_CONNECT:
                        // The contains check keeps a remote from being listed twice when both
                        // sides call connect.
                        if (!mRemoteMessengerBinders.contains(remote)) {
                            mRemoteMessengerBinders.add(remote);
                        }
                        break;
                    case MSG_DISCONNECT:
                        mRemoteMessengerBinders.remove(remote);
                        break;
                    case MSG_ACTION:
                        if (mOnActionListener != null) {
                            mOnActionListener.onAction(remote, msg.arg1, msg.obj);
                        }
                        break;
                    case MSG_RESULT:
                        if (mOnResultListener != null) {
                            mOnResultListener.onResult(remote, msg.arg1, msg.arg2, msg.obj);
                        }
                        break;
                    case MSG_STATUS:
                        if (mOnStatusListener != null) {
                            mOnStatusListener.onStatus(remote, msg.arg1, msg.obj);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setOnStatusListener(OnStatusListener listener) {
        mOnStatusListener = listener;
    }

    public void setOnResultListener(OnResultListener listener) {
        mOnResultListener = listener;
    }

    public IBinder getLocalBinder() {
        return mLocal.getBinder();
    }

    /**
     * A null remote is skipped without an error. Each message carries mLocal as replyTo, so the
     * receiver can identify this side and answer it.
     */
    private void send(IBinder remote, int what, int arg1, int arg2, Object obj) {
        if (remote == null) {
            return;
        }
        Message msg = Message.obtain(null, what, arg1, arg2, obj);
        msg.replyTo = mLocal;
        try {
            new Messenger(remote).send(msg);
        } catch (RemoteException e) {
            LogUtils.e(TAG, e, "send %d to a dead remote", what);
            // Dropping the remote here stops later broadcasts from sending to a process that has
            // gone away.
            mRemoteMessengerBinders.remove(remote);
        }
    }

    /** Afterwards each side knows the other. */
    public void connect(IBinder remote) {
        // The remote is registered here first, and the MSG_CONNECT sent next makes the other side
        // register this one. After one call, both lists are filled.
        if (!mRemoteMessengerBinders.contains(remote)) {
            mRemoteMessengerBinders.add(remote);
        }
        send(remote, MSG_CONNECT, 0, 0, null);
    }

    public void disconnectAll() {
        for (IBinder remote : mRemoteMessengerBinders) {
            send(remote, MSG_DISCONNECT, 0, 0, null);
        }
        // The list is cleared only after the loop, so every remote is told to disconnect before it
        // is forgotten; each remote removes this side's binder when the message arrives.
        mRemoteMessengerBinders.clear();
    }

    public void broadcastAction(int action, Object parameter) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a remote that send removes after a
        // RemoteException does not disturb this loop.
        for (IBinder remote : mRemoteMessengerBinders) {
            postAction(remote, action, parameter);
        }
    }

    public void postAction(IBinder remote, int action, Object parameter) {
        send(remote, MSG_ACTION, action, 0, parameter);
    }

    public void postResult(IBinder remote, int action, int result, Object parameter) {
        send(remote, MSG_RESULT, action, result, parameter);
    }

    public void postStatus(IBinder remote, int status, Object value) {
        send(remote, MSG_STATUS, status, 0, value);
    }

    public void broadcastStatus(int status, Object value) {
        for (IBinder remote : mRemoteMessengerBinders) {
            postStatus(remote, status, value);
        }
    }
}
