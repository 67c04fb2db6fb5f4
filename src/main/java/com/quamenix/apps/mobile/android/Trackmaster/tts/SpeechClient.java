/*
 * Wraps the platform text-to-speech engine behind one shared client. The client speaks strings
 * either on the calling thread or on a new thread. The engine sits in a static field. The
 * constructor creates it, and speak creates it again when it is null after a shutdown or a failed
 * creation. The engine calls back onInit when ready, and only then does the language get set. The
 * active flag is only stored and read here.
 */
package com.quamenix.apps.mobile.android.Trackmaster.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * TTS Speech Client
 * 
 */
public class SpeechClient implements TextToSpeech.OnInitListener {
    
    private boolean active;

    private Context context;
    
    private static TextToSpeech tts = null;
    
    private static SpeechClient speechClient = null;
    
    protected SpeechClient(Context context) {
        this.context = context;
        init();
    }
    
    private void init() {
        try {
            // Passing this registers onInit as the readiness callback. A throw here leaves the
            // engine null, so the next speak tries to create it again.
            tts = new TextToSpeech(context, this);
        } catch (Throwable e) {
            tts = null;
        }
    }
    
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static SpeechClient getInstance(Context context) {
        if (speechClient == null) {
            speechClient = new SpeechClient(context);
        }
        return(speechClient);
    }
    
    public void speak(String text) {
        try {
            if (tts == null) {
                init();
            }
            // QUEUE_FLUSH drops anything still queued or playing, so the latest text replaces
            // earlier speech.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so callers, including the speech thread,
            // never see a failure.
            Log.e(getClass().getSimpleName(), "ERROR", e);
        }
    }

    public void speakThread(String speech) {
        new PlaySpeechThread(speech).start();
    }
    
    class PlaySpeechThread extends Thread {
        private String speech;
        public PlaySpeechThread(String speech) {
            this.speech = speech;
        }
        @Override
        public void run() {
            speak(speech);
        }
    }

    public void onInit(int status) {
        Log.d(getClass().getSimpleName(), "TTS initialization status " + status);
        // The language can be set only once the engine is ready.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.getDefault());
        }
    }
    
    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
        }
        // Clearing the field makes the next speak build a fresh engine instead of using a
        // shut-down one.
        tts = null;
    }
    
}
