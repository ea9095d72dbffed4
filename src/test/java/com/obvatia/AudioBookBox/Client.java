/*
 * Sends messages to the playback service's Messenger with a reply Messenger on the main looper
 * attached, and stores a copy of each reply. Tests then read the reply codes as a list, which also
 * clears them, or fetch the latest reply with a given code. send calls Host.idle after each
 * message, before tests look at replies.
 */
package com.obvatia.AudioBookBox;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the playback service through its Messenger, as the screen does, and keeps the replies.
 */
public final class Client {
    public final List<Message> replies = new ArrayList<>();
    private final Messenger service;
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a handled Message once handleMessage returns, so only a copy can
            // be kept.
            Message copy = Message.obtain(msg);
            replies.add(copy);
        }
    });

    public Client(IBinder binder) {
        service = new Messenger(binder);
    }

    public void send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        // Without replyTo the service would have no Messenger to answer to.
        msg.replyTo = replyTo;
        service.send(msg);
        Host.idle();
    }

    /** The codes of the replies so far, then forgets them. */
    public String codes() {
        StringBuilder out = new StringBuilder();
        for (Message msg : replies) {
            // Codes are joined with commas, so replies 3 then 5 give "3,5".
            out.append(out.length() == 0 ? "" : ",").append(msg.what);
        }
        replies.clear();
        return out.toString();
    }

    public Message last(int what) {
        // Searching from the end makes the newest reply with that code win; null means none
        // arrived.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (replies.get(i).what == what) {
                return replies.get(i);
            }
        }
        return null;
    }
}
