package com.wellaren.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the larger program, not part of this one: it opens with the extras it is given.
 */
public class ExoMediaPlayerActivity extends AppCompatActivity {
}
