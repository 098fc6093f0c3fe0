package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;

/**
 * Smallest compiling form: its screen comes with its own issue (see README).
 */
public class FloatMenuSetActivity extends Activity {
}
