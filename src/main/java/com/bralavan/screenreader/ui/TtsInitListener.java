/*
 * Passes the TextToSpeech init status to MainActivity.onTtsInit along with the activity, item list
 * and layout stored at construction. The status s is the engine's SUCCESS or ERROR code.
 */
package com.bralavan.screenreader.ui;

import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final LinearLayout layout;

    public TtsInitListener(ArrayList items, MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public final void onInit(int s) {
        MainActivity.onTtsInit(activity, items, layout, s);
    }
}
