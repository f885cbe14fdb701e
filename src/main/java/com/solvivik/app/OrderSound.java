package com.solvivik.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import org.json.JSONObject;

/** The only audible order alert: the service's alert channel is silent. */
final class OrderSound {
    private static ToneGenerator tone;
    private OrderSound(){}
    /** One alert on the notification stream; a sound still playing is stopped first. */
    static synchronized void play(Context context,JSONObject notification){
        stop();
        try{tone=new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);tone.startTone(ToneGenerator.TONE_PROP_BEEP2,1500);}catch(RuntimeException ignored){tone=null;}
    }
    static synchronized void stop(){if(tone!=null){tone.stopTone();tone.release();tone=null;}}
}
