/*
 * Full-screen activity that shows a local file in a Crosswalk XWalkView and prepares an Italian
 * text-to-speech engine. onCreate reads the "url" and "path" intent extras, turns url into a file:
 * URI and stores it. onXWalkReady runs once the Crosswalk runtime is usable. It registers a
 * JsBridge built from this activity, which serves as both the Flag and the Marker, under the name
 * "Android", then loads the stored url. The back key tears down the view and stops any speech, and
 * onStop releases the engine.
 */
package com.melvaren.scuolabook.activity.xwalk;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.Flag;
import com.melvaren.scuolabook.listener.Marker;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.Locale;

import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class XWalkEmbedded extends XWalkActivity implements Flag, Marker {

    private static final String TAG = XWalkEmbedded.class.getSimpleName();
    private TextToSpeech         tts;
    private XWalkView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.xwalk);


        webView = (XWalkView)findViewById(R.id.xwalkview);

        // Remote debugging of the web content is turned on only when the FLAG_DEBUGGABLE bit is
        // set in the application flags.
        XWalkPreferences.setValue("remote-debugging",
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The engine reports readiness through onInit, and Italian is selected only when the
        // status is not ERROR.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.ITALIAN);
                }
            }
        });


        // The intent must carry a non-null "url" extra, because startsWith is called on it below;
        // "path" is only logged here.
        String url = getIntent().getStringExtra("url");
        path = getIntent().getStringExtra("path");

        Log.d(TAG , "path:: "+path+" ");
        this.url = url.startsWith("file:") ? url : "file://" + url;

        tts.setOnUtteranceProgressListener(new SpeechProgressListener());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back destroys the XWalkView, finishes the activity and stops any speech in progress,
            // then returns true so the default back handling does not also run.
            case KeyEvent.KEYCODE_BACK:
                webView.onDestroy();
                finish();
                if (tts.isSpeaking()) {tts.stop();}
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (tts != null) {
            // The engine is shut down on every stop, and tts is created only in onCreate.
            tts.shutdown();
        }
    }

    @Override
    protected void onXWalkReady() {
        // The bridge is added before load so that the "Android" object exists when the page's
        // scripts run.
        webView.addJavascriptInterface(new JsBridge(this,this), "Android");
        ViewUtils.logEvent("Me", "prima di load url ","m2", "url " + url);

        // A failed load is logged and passed to ViewUtils.handleException instead of being thrown
        // out of the callback.
        try {
            webView.load(url, null);
        }catch(Exception e){

            ViewUtils.logEvent("Me", "excpetion ", "m2", "e " + e.getMessage());
            ViewUtils.handleException(e);
        }

    }

    private String path;

    private String url;

    /**
     * Holds the last utterance id reported by onStart or onError; the ids must be decimal strings,
     * or Integer.parseInt throws NumberFormatException.
     */
    private int utteranceId = 0;
    class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onDone(String utteranceId) {
        }
        @Override
        public void onError(String utteranceId) {
            XWalkEmbedded.this.utteranceId = Integer.parseInt(utteranceId);
        }
        @Override
        public void onStart(String utteranceId) {
            XWalkEmbedded.this.utteranceId = Integer.parseInt(utteranceId);
        }
    }

}
