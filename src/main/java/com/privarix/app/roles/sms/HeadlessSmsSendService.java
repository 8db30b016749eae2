/*
 * Started service that sends one SMS from an intent without any screen. It reads a recipient and a
 * body, sends only when both are present and non-blank, and then stops itself for that start id,
 * even after an Exception.
 */
package com.privarix.app.roles.sms;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import kotlin.text.StringsKt;

/**
 * Headless send path: takes the recipient from the intent data (or the
 * phone-number extra) and the body from the text extra, and hands both to
 * {@link SmsComposer} without opening any UI.
 */
public final class HeadlessSmsSendService extends Service {
    public static final int $stable = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = null;
        try {
            Uri data;
            String number;
            // The recipient comes from the data URI's scheme-specific part, so smsto:123 gives
            // 123. The phone-number extra is used only when the intent, its data or that part is
            // missing.
            if (intent == null || (data = intent.getData()) == null
                    || (number = data.getSchemeSpecificPart()) == null) {
                number = intent != null ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : null;
                if (number == null) {
                    number = intent != null ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : null;
                }
            }
            String stringText;
            // The body is read first as a String extra, then as a CharSequence extra, which covers
            // callers that put styled text.
            if (intent != null && (stringText = intent.getStringExtra(Intent.EXTRA_TEXT)) != null) {
                text = stringText;
            } else if (intent != null) {
                CharSequence charSequenceText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (charSequenceText != null) {
                    text = charSequenceText.toString();
                }
            }
            if (number != null && !StringsKt.isBlank(number) && text != null && !StringsKt.isBlank(text)) {
                SmsComposer.INSTANCE.send(this, number, text);
            }
        } catch (Exception ignored) {}
        stopSelf(startId);
        // Not sticky, so the system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
