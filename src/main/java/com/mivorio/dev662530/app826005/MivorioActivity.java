package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the no-argument
 * setContentView() hook and makes R.id.toolbar the action bar. A top-level screen whose parent
 * modules are reachable gets a navigation drawer listing getParentClassNamesArray(); a detail
 * screen shows Up instead. The analytics hooks have no analytics service behind them.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells which optional modules this build has, from R.array.enabled_modules.
     */
    public static class ModuleHelper {
        public boolean isEnabled(Context context, String module) {
            return Arrays.asList(context.getResources().getStringArray(R.array.enabled_modules)).contains(module);
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names relative to the package, in the order of R.array.activity_000_titles.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout. Called by onCreate before anything looks up a view.
     */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Hook for a later, second load of a screen's content ad. Only an ad network would time it;
     * AdLoader is a stand-in that shows no ad, so nothing calls it here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * -1 for either colour means "take it from the theme". The base has no swatch of its own and
     * calls this with -1, -1 once the screen is built.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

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
        if (isDetailActivity()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else if (isParentReachable()) {
            setUpDrawer();
        }
    }

    /**
     * The drawer lists the parent modules. Picking the current screen only closes the drawer.
     */
    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        if (drawerLayout == null || drawerList == null) {
            drawerLayout = null;
            return;
        }
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = AppConfigHelper.getActivityName(this, i);
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        for (int i = 0; i < classNames.length; i++) {
            if (getClass().getSimpleName().equals(classNames[i])) {
                drawerList.setItemChecked(i, true);
            }
        }
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                if (!MivorioActivity.this.getClass().getSimpleName().equals(classNames[position])
                        && !IntentHelper.openModule(MivorioActivity.this, classNames[position], null)) {
                    Toast.makeText(MivorioActivity.this, getString(R.string.failed_to_open_url, classNames[position]), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the subclasses after they have inflated their own items. show tells whether the
     * menu is displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
