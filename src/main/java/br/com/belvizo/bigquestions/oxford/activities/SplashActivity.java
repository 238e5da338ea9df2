package br.com.belvizo.bigquestions.oxford.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.views.CustomWheelView;

/**
 * Launcher. Builds the three wheels once, then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * One wheel per game level (0 easy, 1 moderate, 2 challenging), shared by every SpinFragment.
     * They are built with the application context, since they outlive the activities.
     */
    public static CustomWheelView wheelEasy;
    public static CustomWheelView wheelModerate;
    public static CustomWheelView wheelChallenging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkAndReloadMissingWhell();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Builds any wheel that is missing, e.g. after the process was restarted on another screen.
     */
    public static void checkAndReloadMissingWhell() {
        if (wheelEasy == null) {
            wheelEasy = new CustomWheelView(MyApplication.getContext(), 0);
        }
        if (wheelModerate == null) {
            wheelModerate = new CustomWheelView(MyApplication.getContext(), 1);
        }
        if (wheelChallenging == null) {
            wheelChallenging = new CustomWheelView(MyApplication.getContext(), 2);
        }
    }
}
