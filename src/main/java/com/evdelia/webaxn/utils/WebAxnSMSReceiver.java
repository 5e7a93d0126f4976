package com.evdelia.webaxn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class WebAxnSMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Throws if the intent has no action; the constant is compared against it, not the other
        // way round.
        if(intent.getAction().equals(SmsRetriever.SMS_RETRIEVED_ACTION)) {
            BaseBundle extras = intent.getExtras();
            // Extras and status are assumed present for this action; a missing status causes a
            // NullPointerException.
            Status status = (Status)extras.get(SmsRetriever.EXTRA_STATUS);
            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // handle OTP code
                    if(!TextUtils.isEmpty(message)){
                        SmsRetrieverHelper smsRetrieverHelper = SmsRetrieverHelper.getInstance(context);
                        // Extraction only runs when the helper is enabled and has a prefix and a
                        // positive code length.
                        if(smsRetrieverHelper.isEnabled() && smsRetrieverHelper.getPrefix() != null && smsRetrieverHelper.getLength() > 0){
                            int prefixStartIndex = message.indexOf(smsRetrieverHelper.getPrefix());
                            String code = null;
                            if(prefixStartIndex != -1 && message.length() >= prefixStartIndex
                                    + smsRetrieverHelper.getPrefix().length() + smsRetrieverHelper.getLength()){
                                // The code is the getLength() characters that follow the prefix.
                                // Example: message "code: 123456 ok", prefix "code: ", length 6
                                // gives start 6 and end 12, so "123456". When fewer characters
                                // follow the prefix, the code stays null.
                                code = message.substring(
                                        prefixStartIndex + smsRetrieverHelper.getPrefix().length(),
                                        prefixStartIndex + smsRetrieverHelper.getPrefix().length() + smsRetrieverHelper.getLength()
                                ).trim();
                            }
                            // The listener is called with null when the prefix is not found or the code
                            // is cut short, so it has to handle a missing code.
                            smsRetrieverHelper.getListener().onCodeReceived(code);
                        }
                    }
                    break;
                // Raised when no matching SMS arrives within the retriever's waiting period; other
                // status codes are ignored.
                case CommonStatusCodes.TIMEOUT:
                    SmsRetrieverHelper smsRetrieverHelper = SmsRetrieverHelper.getInstance(context);
                    if(smsRetrieverHelper.isEnabled()){
                        smsRetrieverHelper.getListener().onTimeout();
                    }
                    break;
            }
        }

    }

}
