/*
 * Answers its dashboard base with fixed values: true for hiding the action bar and for showing a
 * content ad, and one screen class name.
 */
package com.ralrotra.gendaphool.fauz;

/**
 * The launcher: the dashboard of the app's screens.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        return true;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }

    @Override
    protected String[] getActivityClassNames() {
        return new String[] { "Audioplayer_1604284628_ef2408575c" };
    }
}
