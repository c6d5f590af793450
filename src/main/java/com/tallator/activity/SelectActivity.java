/*
 * Screen that, on any touch released on it, closes itself and opens MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.calvavik.nvdemo.R;

public class SelectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            // Only the release ends the screen, so a press that never lifts keeps it showing.
            case MotionEvent.ACTION_UP:
                finish();
                Intent intent = new Intent(SelectActivity.this,MainActivity.class);
                startActivity(intent);
                break;
        }

        return super.onTouchEvent(event);
    }

}
