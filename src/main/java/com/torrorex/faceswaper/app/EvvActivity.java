/*
 * Gate screen that runs before LaunchActivity: a blank white activity that shows a ConsentDialog
 * on the first run and continues only once the user accepts. Acceptance is stored in the private
 * loginUser preferences as isFirst = 1, so later starts skip the dialog. Declining finishes
 * without storing anything, so the dialog appears again next time.
 */
package com.torrorex.faceswaper.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class EvvActivity extends Activity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout rel = new RelativeLayout(this);
        rel.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rel.setLayoutParams(lp);
        setContentView(rel);

        prefs = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        int accepted = prefs.getInt("isFirst", 0);
        if (accepted == 0) {
            ConsentDialog dialog = new ConsentDialog(this);
            dialog.setListener(new ConsentDialog.OnChoiceListener() {
                @Override
                public final void onDecline() {
                    finish();
                }

                @Override
                public final void onAccept() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("isFirst", 1);
                    // commit writes synchronously, so the flag is saved before this activity
                    // finishes.
                    editor.commit();
                    openLaunchActivity();
                }
            });
            dialog.show();
        } else {
            openLaunchActivity();
        }
    }

    private void openLaunchActivity() {
        Intent intent = new Intent();
        // Started by class name; this activity then finishes so Back does not return to the blank
        // screen.
        intent.setClassName(getApplicationContext(), "com.torrorex.faceswaper.app.LaunchActivity");
        startActivity(intent);
        finish();
    }
}
