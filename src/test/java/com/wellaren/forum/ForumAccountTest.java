/*
 * Drives the forum account screen of MainActivity against a local forum server loaded from a data
 * file. It checks the account and forum cards, the sign-in round trip, sign-out, search, refresh
 * and how rows follow the forum's config. The @Before step starts a server for each test and
 * points the forum module at it, and @After stops it. Cards are read through texts, which flattens
 * visible, non-empty TextViews in view order, and rows are clicked through tap. ForumManager state
 * (held session, user, config) is shared with the screen, so tests arrange it before main builds
 * the activity unless they test a later change.
 */
package com.wellaren.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.TestSupport;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumAccountState;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.manager.ForumManager;
import com.wellaren.util.BackgroundTask;
import com.yellowbee.craft.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.wellaren.TestSupport.FORUM;
import static com.wellaren.TestSupport.app;
import static com.wellaren.TestSupport.main;
import static com.wellaren.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {

    /**
     * Started anew before each test from the same data file.
     */
    private HttpServer server;
    /**
     * The app's shared ForumManager; tests set its session, user and config directly to arrange
     * what the screen will find.
     */
    private ForumManager forums;

    @Before
    public void startServer() throws Exception {
        // forumServer starts on port 0 so a free port is picked, then writes that port into the
        // forum module's url, so the screen talks to this server.
        server = TestSupport.forumServer("stubs/forum/forum-data.txt");
        forums = app().forumManager;
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    /** The visible texts of a card, header first. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Recurses depth first, so texts come in layout order. A view that is not VISIBLE is
        // skipped together with all its children, and an empty TextView adds nothing. Because
        // TextView is tested first, a TextView is never descended into. Example: a header
        // "Account" followed by a row holding "Sign in" gives ["Account", "Sign in"].
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            if (((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(n)));
            }
        }
        return texts;
    }

    /**
     * Clicks the first direct child of the card whose visible texts contain label exactly. If no
     * child matches, it throws an AssertionError naming the label, so a hidden or renamed row
     * fails the test instead of clicking nothing.
     */
    static void tap(Activity activity, int card, String label) {
        ViewGroup rows = activity.findViewById(card);
        for (int n = 0; n < rows.getChildCount(); n++) {
            if (texts(rows.getChildAt(n)).contains(label)) {
                rows.getChildAt(n).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Signed in as alice with the session stored as sign-in stores it, and none held. */
    private void storedSession() {
        // A real sign-in gives a valid server session; its cookie and token are copied into
        // preferences, and the held session is then cleared so the screen must restore from
        // preferences.
        forums.signIn(FORUM, "alice", "alice-pass");
        ForumAccountState forum = forums.getForum(FORUM);
        app().preferences.setForumCookie(forum, forums.sessionCookie);
        app().preferences.setForumToken(forum, forums.sessionToken);
        forums.setSession(null, null);
    }

    /**
     * Reads the item from the support toolbar that serves as the action bar, so visibility is
     * whatever the activity's menu callbacks last set.
     */
    private static MenuItem menu(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * Valid only for activities opened on the FORUM module, since the cast assumes the forum
     * fragment.
     */
    private static ForumAccountFragment fragment(MainActivity activity) {
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void signedOutShowsSignInAndTheForumCardThenHidesTheProgress() {
        MainActivity activity = main(FORUM).get();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
        SimpleDraweeView avatar = activity.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
        // With no user, the header avatar is the light default avatar, compared as its resource
        // URI.
        assertEquals(com.facebook.common.util.UriUtil.getUriForResourceId(R.drawable.default_avatar_light), avatar.getController().uri);
        // Advancing the main looper clock by one second runs any delayed posts before the progress
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void storedSessionIsRestoredAndTheUserShown() {
        storedSession();
        // With no held session, the screen has to take the stored cookie and token from
        // preferences and load the user. The header then shows the user name, and the signed-in
        // rows replace Sign in and Sign up.
        MainActivity activity = main(FORUM).get();
        View card = activity.findViewById(R.id.card_account);
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(card));
        assertEquals(forums.getForum(FORUM).user.avatarUrl,
                ((SimpleDraweeView) card.findViewById(R.id.card_header_ico)).getController().uri.toString());
        // The avatar URL comes from the server's user data, and the suffix ties it to alice's user
        // id 1.
        assertTrue(forums.getForum(FORUM).user.avatarUrl.endsWith("/avatar/1"));
    }

    @Test
    public void heldSessionIsKeptOverTheStoredOne() {
        forums.signIn(FORUM, "bob", "bob-pass");
        app().preferences.setForumCookie(forums.getForum(FORUM), "session=stale");
        // bob holds a live session while preferences keep a stale cookie; bob heading the card
        // shows the held session wins over the stored one.
        MainActivity activity = main(FORUM).get();
        assertEquals("bob", texts(activity.findViewById(R.id.card_account)).get(0));
    }

    @Test
    public void signInStoresTheSessionAndTheResultRefreshesTheAccount() {
        MainActivity activity = main(FORUM).get();
        tap(activity, R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // Sign in is started for a result with request code 3; the same intent is later fed back
        // through receiveResult.
        assertEquals(3, started.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((TextView) signIn.findViewById(R.id.user_name)).setText("alice");
        ((TextView) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        // A wrong password toasts the failure and leaves the sign-in screen open.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        ((TextView) signIn.findViewById(R.id.password)).setText("alice-pass");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        // Success finishes with RESULT_OK and stores in preferences the same cookie ForumManager
        // now holds.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(forums.sessionCookie, app().preferences.getForumCookie(forums.getForum(FORUM)));

        // Returning RESULT_OK to MainActivity makes the account fragment reload, after which alice
        // heads the account card.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("alice", texts(activity.findViewById(R.id.card_account)).get(0));
    }

    @Test
    public void rowsOpenTheirScreensWithTheModule() {
        MainActivity signedOut = main(FORUM).get();
        tap(signedOut, R.id.card_account, "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(signedOut).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Sign up is also started for a result, with request code 7, while Statistics below is a
        // plain start carrying the module id.
        assertEquals(7, signUp.requestCode);
        tap(signedOut, R.id.card_forum, "Statistics");
        // Plain starts are read from the application's started-activity queue.
        Intent statistics = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(FORUM, statistics.getLongExtra("ARG_MODULE_ID", 0));

        storedSession();
        MainActivity signedIn = main(FORUM).get();
        tap(signedIn, R.id.card_account, "Messages");
        Intent messages = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumMessageActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals(FORUM, messages.getLongExtra("ARG_MODULE_ID", 0));
        tap(signedIn, R.id.card_account, "Profile");
        Intent profile = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Profile passes the loaded user's name and id, 1 for alice.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(1, profile.getLongExtra("ARG_USER_ID", 0));
    }

    @Test
    public void signOutAsksThenClearsTheUserTheStoredAndTheServerSession() {
        storedSession();
        MainActivity activity = main(FORUM).get();
        ForumAccountState forum = forums.getForum(FORUM);
        String cookie = forums.sessionCookie;

        tap(activity, R.id.card_account, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out of this forum?", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses without signing out, so the user is unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("alice", forum.user.userName);

        tap(activity, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming clears the in-memory user, the stored cookie and token, and the held cookie,
        // and the card returns to its signed-out rows.
        assertNull(forum.user);
        assertNull(app().preferences.getForumCookie(forum));
        assertNull(app().preferences.getForumToken(forum));
        assertNull(forums.sessionCookie);
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        // clearSession now returns false and the statistics report 0 online, showing the sign-out
        // also ended the session on the server.
        assertFalse(forums.clearSession(FORUM));
        assertEquals(Long.valueOf(0), forums.getStatistics(FORUM).data.totalOnline);
    }

    @Test
    public void searchShowsWhenSignedInAndSubmitsTheQuery() throws Exception {
        MainActivity signedOut = main(FORUM).get();
        assertFalse(menu(signedOut, R.id.menu_search).isVisible());

        // Signed in before the screen builds its menu: the account load does not rebuild it.
        forums.signIn(FORUM, "alice", "alice-pass");
        forums.loadUser(FORUM);
        MainActivity activity = main(FORUM).get();
        MenuItem search = menu(activity, R.id.menu_search);
        assertTrue(search.isVisible());
        // Submitting the query starts ForumSearchActivity with the query and module id, and
        // collapses the action view again.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("redstone", true);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("redstone", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void refreshReloadsTheAccountOneLoadAtATime() {
        MainActivity activity = main(FORUM).get();
        forums.signIn(FORUM, "carol", "carol-pass");
        // Task count before refreshing: two refresh taps while the first load runs must add only
        // one task.
        long tasks = BackgroundTask.EXECUTOR.getTaskCount();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The progress view shows as soon as the first load starts, before settle lets it finish.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(tasks + 1, BackgroundTask.EXECUTOR.getTaskCount());
        assertEquals("carol", texts(activity.findViewById(R.id.card_account)).get(0));

        forums.getForum(FORUM).user = null;
        forums.setSession(null, null);
        // With user and held session cleared, any request code with RESULT_OK (here 111) reloads
        // the account, which then shows the signed-out header.
        fragment(activity).onActivityResult(111, Activity.RESULT_OK, null);
        settle();
        assertEquals("Account", texts(activity.findViewById(R.id.card_account)).get(0));
    }

    @Test
    public void rowsFollowTheConfigAndTheState() {
        storedSession();
        MainActivity activity = main(FORUM).get();
        ForumAccountState forum = forums.getForum(FORUM);
        // Config flags are the strings "0" and "1" and are read when each card's init runs. The
        // cards are built from the fragment's inner classes, so rows can be counted without the
        // screen.
        forum.config.messagesEnabled = "0";
        forum.config.peopleHidden = "1";
        ForumAccountFragment fragment = fragment(activity);
        ForumAccountFragment.AccountCards account = fragment.new AccountCards(app());
        account.init();
        ForumAccountFragment.ForumTabCards tabs = fragment.new ForumTabCards(app());
        tabs.init();
        // Signed in, disabling messages leaves 3 account rows; hiding people leaves the forum card
        // only Statistics.
        assertEquals(3, account.rows.size());
        assertEquals(1, tabs.rows.size());

        forum.user = null;
        forum.config.peopleHidden = "0";
        forum.config.guestPeopleEnabled = "0";
        forum.config.signUpEnabled = "0";
        account.init();
        tabs.init();
        assertEquals("Account", account.header.mTitle);
        // Signed out with sign-up disabled, only Sign in remains. With guest people disabled the
        // forum card has 1 row, and enabling it brings People back for 2.
        assertEquals(1, account.rows.size());
        assertEquals(1, tabs.rows.size());
        forum.config.guestPeopleEnabled = "1";
        tabs.init();
        assertEquals(2, tabs.rows.size());
    }
}
