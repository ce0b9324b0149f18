/*
 * Each time the activity is created, it resets the shared play flag to true and asks MyBroadcast
 * to post the player controls.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity. Opening the app starts it playing and shows the player controls.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyBroadcast.playing = true;
        MyBroadcast.showControls(this);
    }
}
