/*
 * Hosts the statistics fragment as the activity's whole content, passing the intent's module id on
 * to the fragment under the same key.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * Shows the statistics of the forum module of the "ARG_MODULE_ID" extra.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is added only on a fresh
        // start; a missing extra passes 0.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumStatisticsFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
