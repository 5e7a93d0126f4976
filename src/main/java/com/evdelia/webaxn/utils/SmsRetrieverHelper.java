package com.evdelia.webaxn.utils;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * OTP extraction settings read by WebAxnSMSReceiver: whether it is on, the text that precedes
 * the code, the code length, and who receives the code.
 */
public class SmsRetrieverHelper {

    private static SmsRetrieverHelper instance;

    private Context context;
    private boolean enabled;
    private String prefix;
    private int length;
    private OtpListener listener;

    private SmsRetrieverHelper(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for the life of the process; later contexts are ignored.
     */
    public static SmsRetrieverHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsRetrieverHelper(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }

    public OtpListener getListener() {
        return listener;
    }

    /**
     * Takes the code of length characters after prefix from the next SMS for the app, for
     * listener, and asks Play services for that SMS. Where Play services are missing, the
     * retriever's task fails and no SMS comes.
     */
    public void enable(String prefix, int length, OtpListener listener) {
        // Settings are stored before the retriever starts, so a message that arrives at once
        // already finds them.
        this.prefix = prefix;
        this.length = length;
        this.listener = listener;
        enabled = true;
        SmsRetriever.getClient(context).startSmsRetriever();
    }

    /**
     * The retriever is not stopped, and prefix and length are kept; only enabled and the listener
     * change.
     */
    public void disable() {
        enabled = false;
        listener = null;
    }

    public interface OtpListener {

        /**
         * code is null when the message did not contain the prefix.
         */
        void onCodeReceived(String code);

        void onTimeout();
    }
}
