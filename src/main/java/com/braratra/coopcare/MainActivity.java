/*
 * Starts the map activity as soon as it is created and never finishes itself, so it stays beneath
 * the map for Up to return to.
 */
package com.braratra.coopcare;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. It opens the map, whose Up comes back here; push notifications open it too.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MapActivity.class));
    }
}
