/*
 * Checks that MainActivity, launched through TestSupport with a module id extra, puts the fragment
 * for that module's kind into the content container. It also checks that the id is handed on under
 * the argument key that fragment reads.
 */
package com.wellaren;

import android.support.v4.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * MainActivity places the module fragment in the activity's content view, so the fragment
     * found there is the one to check.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void mainActivityShowsTheModuleOfItsExtra() {
        MainActivity web = TestSupport.main(TestSupport.LINK_WEB).get();
        assertTrue(shown(web) instanceof WebFragment);
        assertEquals(TestSupport.LINK_WEB, shown(web).getArguments().getLong("ModuleId"));

        MainActivity forum = TestSupport.main(TestSupport.FORUM).get();
        assertTrue(shown(forum) instanceof ForumAccountFragment);
        // The forum fragment reads the id under ARG_MODULE_ID rather than WebFragment's ModuleId,
        // so each case checks its own key.
        assertEquals(TestSupport.FORUM, shown(forum).getArguments().getLong("ARG_MODULE_ID"));
    }
}
