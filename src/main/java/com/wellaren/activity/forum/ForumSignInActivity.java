/*
 * Runs a forum sign-in from a form and reports success to the caller. A click reads the two fields
 * and passes them to forumManager.signIn on the background worker. Back on the main thread, a
 * success saves the session the manager now holds under this forum's module id and finishes with
 * RESULT_OK; a failure shows its message in a toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountState;
import com.wellaren.service.result.ServiceResult;
import com.wellaren.util.BackgroundTask;
import com.yellowbee.craft.app.R;

/**
 * Signs in to the forum of the "ARG_MODULE_ID" extra and stores the session for that forum; a
 * failure shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // 0 is used when the extra is missing.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.sign_in).setOnClickListener(view -> {
            // The fields are read on the main thread at click time, before the task starts,
            // because views must not be touched from the worker thread.
            final String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
            final String password = ((EditText) findViewById(R.id.password)).getText().toString();
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return appContext.forumManager.signIn(moduleId, userName, password);
                }

                @Override
                protected void onPostExecute(Object result) {
                    // signIn catches every exception itself and returns a ServiceResult, so this
                    // cast holds on failure too.
                    ServiceResult<?> signIn = (ServiceResult<?>) result;
                    if (signIn.success) {
                        ForumAccountState forum = appContext.forumManager.getForum(moduleId);
                        // Both values are read from the manager's app-wide session after signIn
                        // has returned; the cookie is whatever the last Set-Cookie header gave, so
                        // it can be an earlier value or null if this response set none.
                        appContext.preferences.setForumCookie(forum, appContext.forumManager.sessionCookie);
                        appContext.preferences.setForumToken(forum, appContext.forumManager.sessionToken);
                        // RESULT_OK is the value MainActivity checks before it refreshes its
                        // content.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(ForumSignInActivity.this, signIn.message, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        });
    }
}
