package net.norvatec.islamsobhianashid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view and the toolbar as the action bar,
 * shows Up where there is somewhere to go, and calls the subclass's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** The UI style of this app, which parent navigation is checked against. */
    static final String UI_STYLE = "material";

    /** Tells whether a screen's parent (named by getParentClassNamesArray) can be opened. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return UI_STYLE.equals(style) && getParentClassName(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the subclass's onCreate is done; -1 means no colour was given. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = getParentClassName(this);
            if (isParentReachable() && parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class named by getParentClassNamesArray that exists and is not this screen's own. */
    static String getParentClassName(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                Class.forName(name);
                return name;
            } catch (ClassNotFoundException e) {
                // not part of this build
            }
        }
        return null;
    }
}
