package net.zensalor.android.yapp.activity;

import android.support.v7.app.ActionBarActivity;

/**
 * The ActionBarActivity every YAPP screen extends.
 */
public class YAPPActivity extends ActionBarActivity {
}
