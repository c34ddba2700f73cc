package com.talrafen.commontools.BroadCastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED (declared in the manifest) and hands the sender
 * and the whole body of each incoming message to the listener bound with {@link #bindListener}.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static SmsListener listener;

    public static void bindListener(SmsListener listener) {
        SmsReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) || listener == null)
            return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null)
            return;
        // the parts of one long message come together; their bodies are joined
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages)
            if (message != null && message.getMessageBody() != null)
                body.append(message.getMessageBody());
        String sender = messages[0].getDisplayOriginatingAddress();
        listener.messageReceived(sender == null ? "" : sender, body.toString());
    }

    public interface SmsListener {
        void messageReceived(String messageSource, String messageText);
    }
}
