/*
 * Exercises ForumStatisticsActivity against forum servers. It checks that server counts become
 * labelled rows and a refresh shows updated counts. Large counts are grouped with commas and long
 * values are cut. A refused connection or a reply without counts shows the empty view. Each test
 * starts its own server and stops it in a finally block. statistics() builds the activity for the
 * FORUM module and waits for its background load.
 */
package com.wellaren.forum;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;
import com.yellowbee.craft.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static com.wellaren.TestSupport.FORUM;
import static com.wellaren.TestSupport.app;
import static com.wellaren.TestSupport.forumServer;
import static com.wellaren.TestSupport.settle;
import static com.wellaren.forum.ForumAccountTest.tap;
import static com.wellaren.forum.ForumAccountTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsTest {

    private static ForumStatisticsActivity statistics() {
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", FORUM)).setup().get();
        // settle waits until the background load and the UI updates it posts have run, so the
        // cards can be read straight away.
        settle();
        return activity;
    }

    @Test
    public void countsBecomeRowsAndRefreshShowsTheNewOnes() throws Exception {
        HttpServer server = forumServer("stubs/forum/forum-data.txt");
        try {
            ForumStatisticsActivity activity = statistics();
            // texts gives the header and then label, value pairs: Statistics is index 0, Threads
            // 1, its count 2, and so on, so Online's value lands at index 10.
            assertEquals(Arrays.asList("Statistics", "Threads", "3", "Posts", "5", "Members", "3", "Active members", "2",
                    "Online", "0"), texts(activity.findViewById(R.id.card_statistics_stats)));
            assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
            tap(activity, R.id.card_statistics_stats, "Posts");
            // Tapping a row toasts its value.
            assertEquals("5", ShadowToast.getTextOfLatestToast());

            // After bob signs in, the refreshed Online value at index 10 becomes 1.
            app().forumManager.signIn(FORUM, "bob", "bob-pass");
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            settle();
            assertEquals("1", texts(activity.findViewById(R.id.card_statistics_stats)).get(10));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void countsAreGroupedAndLongValuesCut() throws Exception {
        File data = File.createTempFile("forum", ".txt");
        // A generated data file with one member, one thread and 1234 posts. The Posts value at
        // index 4 must read 1,234, with a grouping comma.
        StringBuilder posts = new StringBuilder("member|1|dave|pass\nthread|1|Long\n");
        for (int n = 0; n < 1234; n++) {
            posts.append("post|1|dave|Post ").append(n).append('\n');
        }
        Files.write(data.toPath(), posts.toString().getBytes("UTF-8"));
        HttpServer server = forumServer(data.getPath());
        try {
            ForumStatisticsActivity activity = statistics();
            assertEquals("1,234", texts(activity.findViewById(R.id.card_statistics_stats)).get(4));

            ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            // A separate card and row are built from the fragment's inner classes, so
            // setupChildView can be fed chosen values on an inflated row view.
            ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app());
            ForumStatisticsFragment.StatisticsCard.StatisticsRow row = card.new StatisticsRow(card);
            View view = LayoutInflater.from(activity).inflate(card.getChildLayoutId(), null);
            row.label = "Label";
            row.value = "12345678901234567890";
            // A 20-character value is shown unchanged.
            card.setupChildView(row, view);
            assertEquals(row.value, ((TextView) view.findViewById(R.id.row_value)).getText().toString());
            row.value = "123456789012345678901";
            card.setupChildView(row, view);
            // A 21-character value is cut to its first 19 characters plus "...", 22 characters in
            // all.
            assertEquals("1234567890123456789...", ((TextView) view.findViewById(R.id.row_value)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverDownOrNoCountsShowsTheEmptyView() throws Exception {
        HttpServer server = forumServer("stubs/forum/forum-data.txt");
        // Stopping the server before the load makes the connection fail. The card hides, the empty
        // view shows and the toast carries error text containing "refused".
        server.stop(0);
        ForumStatisticsActivity down = statistics();
        assertEquals(View.GONE, down.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals(View.VISIBLE, down.findViewById(R.id.empty).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));

        // Cleared so the null check below sees only toasts from the second load.
        ShadowToast.reset();
        // A bare server that answers every path with the 2-byte JSON object {} gives no counts.
        // The empty view shows, but unlike the refused case no toast is raised.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        empty.start();
        // Points the forum module at this server by hand, as forumServer does for data-file
        // servers.
        app().dataManager.getModule(FORUM).url = "http://127.0.0.1:" + empty.getAddress().getPort();
        try {
            ForumStatisticsActivity none = statistics();
            assertEquals(View.GONE, none.findViewById(R.id.card_statistics_stats).getVisibility());
            assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            empty.stop(0);
        }
    }
}
