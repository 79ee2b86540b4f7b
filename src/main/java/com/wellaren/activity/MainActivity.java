/*
 * Picks which module screen to show and hosts it as the activity's whole content. onCreate colours
 * the action bar from the theme's colour string, settles the module id, and on a fresh start calls
 * refreshContent. refreshContent builds a forum or web fragment for that id and swaps it into the
 * content view. A successful result with one of the two request codes shown reruns refreshContent.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

/**
 * The start: shows the module of the "ModuleId" extra, else the app data's first module.
 */
public class MainActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)));
        // The default is computed before the extra is read, so at least one module is needed even
        // when "ModuleId" is given; an empty module list throws IndexOutOfBoundsException.
        moduleId = getIntent().getLongExtra("ModuleId", appContext.dataManager.modules.get(0).id);
        // After a recreation the fragment manager restores the earlier fragment, so a second one
        // is not added on top.
        if (savedInstanceState == null) {
            refreshContent();
        }
    }

    /** Shows the module afresh. */
    public void refreshContent() {
        // getModule returns null for an id with no module, and the next line then throws
        // NullPointerException.
        Module module = appContext.dataManager.getModule(moduleId);
        Bundle args = new Bundle();
        Fragment fragment;
        // Only the exact type "Forum" gets the forum screen; every other type gets the web screen,
        // and the two fragments read the id under different argument keys.
        if (module.type.equals("Forum")) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new WebFragment();
            args.putLong("ModuleId", moduleId);
        }
        fragment.setArguments(args);
        getSupportActionBar().setTitle(module.title);
        // replace removes whatever fragment holds the content view, so repeated refreshes keep
        // exactly one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** A sign-in (request 3) or sign-up (request 7) that went through shows the module afresh. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == 3 || requestCode == 7)) {
            refreshContent();
        }
    }
}
