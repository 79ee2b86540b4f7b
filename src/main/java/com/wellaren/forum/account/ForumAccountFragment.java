/*
 * Shows a forum module's account screen as two cardslib list cards: an account card whose rows
 * depend on whether the user is signed in and on the forum's config, and a forum card with people
 * and statistics links. onCreate stores the application context, and onActivityCreated resolves
 * the module's ForumAccountState and starts LoadAccountTask. That task loads missing forum info
 * and restores the user session in the background, then builds both cards and fades out the
 * progress bar. The card classes, click listeners, search callbacks and tasks all read the shared
 * moduleId, appContext and forumAccount fields, so those must be set before any card is built; the
 * menu refresh and a result with request code 111 rerun the load.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.web.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.data.forum.ForumAccountState;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yellowbee.craft.app.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView callbacks itself; onCreateOptionsMenu registers this fragment as both
 * the query text listener and the close listener.
 */
public final class ForumAccountFragment extends BaseFragment implements
        SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Forum module whose account is shown. It is read from the ARG_MODULE_ID argument in
     * onActivityCreated and passed on to every activity this screen opens; Bundle.getLong yields 0
     * when the argument is missing.
     */
    protected long moduleId;
    /**
     * Cast from the activity's application context in onCreate. onCreateView, the card layouts and
     * the tasks reach the theme, preferences and forumManager through it, so it must be set before
     * the view is inflated.
     */
    protected ApplicationContext appContext;

    private SearchView searchView;
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    /**
     * Most recent load; onOptionsItemSelected checks its status so a refresh only starts when no
     * load is running.
     */
    private LoadAccountTask loadTask;

    /**
     * Forum state for moduleId, fetched once in onActivityCreated. Each card decides its rows from
     * the config and user fields as they are when the card is built, and sign-out sets user to
     * null on this same object.
     */
    private ForumAccountState forumAccount;

    public ForumAccountFragment() {
    }

    // ========================================================
    // Cards
    // ========================================================

    public final class AccountCards extends CardWithList {

        /**
         * Rows built by initChildren; cardslib renders each one through setupChildView with the
         * layout chosen by getChildLayoutId.
         */
        private List<CardWithList.ListObject> cards;

        public AccountCards(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            // The title is the user's name only when signed in and the name is non-empty; a
            // signed-in user with an empty name still gets the generic account title. iconUrl is
            // set only in that first branch, so otherwise the header falls back to the theme's
            // default avatar.
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            if (forumAccount.isSignedIn() && !TextUtils.isEmpty(forumAccount.user.userName)) {
                header.setTitle(forumAccount.user.userName);
                header.iconUrl = forumAccount.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        protected void initCard() {
            a(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            cards = new ArrayList<CardWithList.ListObject>();

            // sign in
            if (!forumAccount.isSignedIn()) {
                // Rows are added in a fixed order: sign in, sign up, messages, conversations,
                // profile, sign out. The first two need a signed-out state and the rest a
                // signed-in one, so the groups never appear together. For example, a signed-in
                // user on a forum that supports messages but not conversations sees Messages,
                // Profile and Sign out.
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(item);
            }

            // sign up
            if (!forumAccount.isSignedIn() && forumAccount.config != null
                    && "1".equals(forumAccount.config.signUpEnabled)) {
                // Sign up also needs loaded config whose signUpEnabled is exactly the string "1";
                // if config is still null after loading, a guest sees only Sign in.
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(item);
            }

            // messages
            if (forumAccount.isSignedIn() && forumAccount.supportsMessages()) {
                // supportsMessages and supportsConversations are checked separately, so a forum
                // may show either row, both or neither.
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(item);
            }

            // conversations
            if (forumAccount.isSignedIn() && forumAccount.supportsConversations()) {
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(item);
            }

            // profile
            if (forumAccount.isSignedIn()) {
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                cards.add(item);
            }

            // sign off
            if (forumAccount.isSignedIn()) {
                AccountActionItem item = new AccountActionItem(this);
                item.label = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(item);
            }

            return cards;
        }

        @Override
        public View setupChildView(CardWithList.ListObject card, View view) {
            // Each child layout must contain row_label, row_value and the support library's icon
            // id; a missing view gives null here and a NullPointerException a few lines below.
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);

            // The cast holds because initChildren() only adds AccountActionItem rows.
            AccountActionItem itm = (AccountActionItem) card;
            labelView.setText(itm.label);
            // initChildren never assigns value, so it is null here and TextView.setText(null)
            // leaves the value column empty.
            valueView.setText(itm.value);
            iconView.setImageResource(itm.iconRes);
            // Tints every row icon with one fixed color at alpha 200 of 255, about 78 percent
            // opacity, whatever the theme.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public int getChildLayoutId() {
            // Only the exact string DARK picks the dark row layout; any other value, including a
            // different case, gets the light one. PrimaryBgColor must not be null because equals
            // is called on it.
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public final class AccountHeaderCard extends CardHeader {

            /**
             * Avatar URL set by initCardHeader for a signed-in user with a name; null or empty
             * selects the theme's bundled default avatar.
             */
            public String iconUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView avatarView = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        // Failures while building the image request are logged and swallowed, so
                        // the title below is still filled in.
                        try {
                            // fall back to the theme's default avatar
                            Uri avatarUri;
                            if (TextUtils.isEmpty(iconUrl)) {
                                if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                                    avatarUri = UriUtil.getUriForResourceId(R.drawable.default_avatar_dark);
                                } else {
                                    avatarUri = UriUtil.getUriForResourceId(R.drawable.default_avatar_light);
                                }
                            } else {
                                avatarUri = Uri.parse(iconUrl);
                            }
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(avatarUri).build());
                            builder.d = false;
                            // setOldController lets Fresco reuse the view's current controller
                            // when the header is bound again.
                            avatarView.setController(builder
                                    .setOldController(avatarView.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    TextView titleTextView = (TextView) view
                            .findViewById(R.id.card_header_title);
                    if (titleTextView != null) {
                        // mTitle holds the value passed to setTitle in initCardHeader; its color
                        // follows the same DARK test as the row layouts.
                        titleTextView.setText(this.mTitle);
                        if (appContext.themeManager.theme.PrimaryBgColor
                                .equals("DARK")) {
                            titleTextView
                                    .setTextColor(appContext.getResources()
                                            .getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView
                                    .setTextColor(appContext.getResources()
                                            .getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class AccountActionItem extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            /**
             * Dispatch key for the click listener. It must be non-null, because equals is called
             * on it, and it must match one of the strings compared in onItemClick, otherwise a
             * click does nothing.
             */
            public String action;

            public AccountActionItem(
                    Card parentCard) {
                super(parentCard);
                // Each row installs its own listener, which casts the clicked object back to
                // AccountActionItem and branches on its action string. Every target receives
                // moduleId, so it works on the same forum module as this screen.
                CardWithList.OnItemClickListener listener = new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject card) {
                        AccountActionItem item = (AccountActionItem) card;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext,
                                    ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext,
                                    ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext,
                                    ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext,
                                    ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Checked again at click time because the card may have been built
                            // before a sign-out set user to null; without it the userName and
                            // userId reads could throw.
                            if (forumAccount.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME",
                                        forumAccount.user.userName);
                                intent.putExtra("ARG_USER_ID",
                                        forumAccount.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext,
                                    ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign in and sign up go through the host activity's
                            // startActivityForResult with request codes 3 and 7, so their results
                            // arrive in the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext,
                                    ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign out asks for confirmation first; No only dismisses the dialog
                            // and changes nothing.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(
                                            getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // sign off
                                                    forumAccount.user = null;
                                                    // The user is dropped and null cookie and token are
                                                    // stored before the refresh, so the rebuilt content
                                                    // sees a signed-out account. ClearSessionTask is
                                                    // then started, and MainActivity.refreshContent is
                                                    // called right after execute returns, which requires
                                                    // the host to be a MainActivity.
                                                    appContext.preferences.setForumCookie(
                                                            forumAccount, null);
                                                    appContext.preferences.setForumToken(
                                                            forumAccount, null);

                                                    // Clear Session
                                                    new ClearSessionTask()
                                                            .execute();

                                                    ((MainActivity) getActivity())
                                                            .refreshContent();

                                                }

                                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                };
                setOnItemClickListener(listener);
            }
        }

    }

    public final class ForumTabCards extends CardWithList {

        /**
         * Rows for the forum card, built the same way as in AccountCards but holding ForumLinkItem
         * objects.
         */
        private List<CardWithList.ListObject> cards;

        public ForumTabCards(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            // Only the title is set, so the header's iconUrl stays null and setupInnerViewElements
            // hides the icon view.
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected void initCard() {
            a(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            cards = new ArrayList<CardWithList.ListObject>();

            // people
            if (forumAccount.config != null && !forumAccount.isPeopleHidden()
                    && ("1".equals(forumAccount.config.guestPeopleEnabled) || forumAccount.isSignedIn())) {
                // People appears only when config is loaded, the forum does not hide people, and
                // either guests may browse people (guestPeopleEnabled exactly "1") or the user is
                // signed in. A guest on a forum with guestPeopleEnabled set to "0" therefore sees
                // only Statistics.
                ForumLinkItem item = new ForumLinkItem(this);
                item.label = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                cards.add(item);
            }

            // forum statistics
            {
                // Statistics has no condition, so the forum card always has at least this row.
                ForumLinkItem item = new ForumLinkItem(this);
                item.label = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.ic_view_list_grey600_18dp;
                cards.add(item);
            }

            return cards;
        }

        @Override
        public View setupChildView(CardWithList.ListObject card, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);

            // The cast holds because ForumTabCards.initChildren() only adds ForumLinkItem rows.
            ForumLinkItem itm = (ForumLinkItem) card;
            labelView.setText(itm.label);
            valueView.setText(itm.value);
            iconView.setImageResource(itm.iconRes);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        public final class ForumHeaderCard extends CardHeader {
            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView avatarView = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        // With no icon URL the icon view is set to GONE, so the header shows only
                        // its title.
                        if (TextUtils.isEmpty(iconUrl)) {
                            avatarView.setVisibility(View.GONE);
                        } else {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build());
                                builder.d = false;
                                avatarView.setController(builder
                                        .setOldController(avatarView.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView titleTextView = (TextView) view
                            .findViewById(R.id.card_header_title);
                    if (titleTextView != null) {
                        titleTextView.setText(this.mTitle);
                        if (appContext.themeManager.theme.PrimaryBgColor
                                .equals("DARK")) {
                            titleTextView
                                    .setTextColor(appContext.getResources()
                                            .getColor(R.color.theme_dark_title));
                        } else {
                            titleTextView
                                    .setTextColor(appContext.getResources()
                                            .getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

            /**
             * Read by setupInnerViewElements; when null or empty the icon view is hidden.
             */
            public String iconUrl;
        }

        public final class ForumLinkItem extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            /**
             * Compared against STATISTICS and PEOPLE in onItemClick; any other value makes a click
             * a no-op.
             */
            public String action;

            public ForumLinkItem(
                    Card parentCard) {
                super(parentCard);
                CardWithList.OnItemClickListener listener = new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject card) {
                        ForumLinkItem item = (ForumLinkItem) card;
                        // Both targets get moduleId, so the statistics and people screens show the
                        // same forum as this one.
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext,
                                    ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext,
                                    ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                };
                setOnItemClickListener(listener);
            }
        }

        @Override
        public int getChildLayoutId() {
            // Same theme test as AccountCards.getChildLayoutId, so both cards share the row
            // layouts.
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

    }

    // ========================================================
    // Private Task
    // ========================================================

    private final class LoadAccountTask extends BackgroundTask {

        /**
         * Runs loadAccountInfo on the task's background step; onPostExecute rebuilds the cards
         * whether it returned true or false.
         */
        @Override
        protected Object doInBackground() {
            return loadAccountInfo();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task can finish after the fragment is detached; without this check getString in
            // the card builders and getView would fail.
            if (!isAdded())
                return;

            // cards
            AccountCards accountCards = new AccountCards(appContext);
            // New card objects are built on every load, so their rows reflect forumAccount as it
            // is after loading.
            accountCards.init();
            // The first load attaches the card with setCard; later loads from refresh or a 111
            // result swap it with replaceCard.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCards);
            } else {
                accountCard.replaceCard(accountCards);
            }
            // Both cards stay hidden from onActivityCreated until this point, so rows are only
            // shown after a load has run.
            accountCard.setVisibility(View.VISIBLE);

            ForumTabCards forumCards = new ForumTabCards(appContext);
            forumCards.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCards);
            } else {
                forumCard.replaceCard(forumCards);
            }
            forumCard.setVisibility(View.VISIBLE);

            // hide progress bar
            try {
                // getView can be null if the view was destroyed while the task ran; any other
                // failure is logged rather than thrown from the callback.
                if (getView() != null) {
                    ProgressBar progress = (ProgressBar) getView().findViewById(
                            R.id.progress);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.fade_out_fast);
                    // A view animation does not change the view's visibility, so
                    // ProgressHideListener sets GONE when the fade ends; without it the bar would
                    // reappear after fading.
                    anim.setAnimationListener(new ProgressHideListener(
                            progress));
                    progress.startAnimation(anim);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            try {
                // Shows the spinner again on each load; before onCreateView or after the view is
                // destroyed getView is null, and the resulting exception is only logged.
                ProgressBar progress = (ProgressBar) getView().findViewById(
                        R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        private Boolean loadAccountInfo() {
            try {
                // Load forum info if missing
                if (forumAccount.config == null) {
                    // Config is fetched only while it is missing; the sign-up and people rows
                    // depend on it.
                    appContext.forumManager.loadForumInfo(moduleId);
                }

                // if the user is not signed in, then sign-in again
                if (forumAccount.user == null) {
                    // no session yet: use the stored one
                    if (!appContext.forumManager.hasSession()) {
                        // When the user is missing and forumManager has no session yet, the cookie
                        // and token saved in preferences for this forum become the session before
                        // loadUser runs; an existing session is reused as is. For example, after
                        // an app restart a previously signed-in user is restored from the stored
                        // values without signing in again.
                        String sessionCookie = appContext.preferences
                                .getForumCookie(forumAccount);
                        String token = appContext.preferences
                                .getForumToken(forumAccount);

                        // Set Forum Session for the whole app
                        appContext.forumManager.setSession(sessionCookie,
                                token);
                    }

                    // Update Forum Instance
                    appContext.forumManager.loadUser(moduleId);
                }

                // Any exception from the loading calls is logged and turned into false instead of
                // escaping the task.
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

    }

    /**
     * Ends the stored session for moduleId through forumManager and clears the session cookie and
     * token that forumManager holds for the whole app.
     */
    private final class ClearSessionTask extends BackgroundTask {

        private boolean cleared;

        @Override
        protected Object doInBackground() {
            // Clear Session Cache String
            cleared = appContext.forumManager.clearSession(moduleId);

            // Clear Session for the whole app
            appContext.forumManager.sessionCookie = null;
            // Both fields are nulled after clearSession, so later work in the app starts without a
            // session; onPostExecute does no UI work, so nothing on screen waits for this task.
            appContext.forumManager.sessionToken = null;

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Hides the progress bar once its fade-out animation ends; the other two callbacks do nothing.
     */
    final class ProgressHideListener implements Animation.AnimationListener {

        private ProgressBar progress;

        public ProgressHideListener(ProgressBar progress) {
            this.progress = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    // ========================================================
    // Fragment Events
    // ========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu and onOptionsItemSelected
        // on this fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Set here because onCreateView, which runs after onCreate, reads the theme through
        // appContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            // Picks the dark or light screen by the same DARK test used for the card rows.
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be present; getArguments returning null would throw here.
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        // Load Forum Info
        forumAccount = appContext.forumManager.getForum(moduleId);

        // setup cards
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards are looked up through the activity's view hierarchy, so the fragment's layout
        // must already be attached to it; they stay hidden until LoadAccountTask fills them.
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Load account
        loadTask = new LoadAccountTask();
        // Starts the first load; its onPostExecute builds and shows both cards.
        loadTask.execute();
    }

    // ================================================================================
    // ACTION BAR MENU
    // ================================================================================

    protected MenuItem searchItem = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            // search
            this.searchItem = menu.findItem(R.id.menu_search);
            // && binds tighter than ||, so search is hidden when the forum allows no guest search
            // and the user is signed out, or whenever the host is not MainActivity. A guest in
            // MainActivity on a forum that allows guest search gets the visible item.
            if (!forumAccount.canGuestSearch() && !forumAccount.isSignedIn()
                    || !(getActivity() instanceof MainActivity)) {
                this.searchItem.setVisible(false);
            } else {
                this.searchItem.setVisible(true);

                // Get the SearchView and set the searchable configuration
                searchView = (SearchView) searchItem.getActionView();
                // Search view setup has its own catch, so a failure there is logged and the icon
                // colors below are still applied.
                try {
                    // Assumes current activity is the searchable activity
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));

                    // Searchable info is looked up for the host activity's component; when no
                    // SearchManager is returned it stays unset.
                    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (null != searchManager) {
                        SearchableInfo searchableInfo = searchManager
                                .getSearchableInfo(getActivity()
                                        .getComponentName());
                        searchView.setSearchableInfo(searchableInfo);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Icons follow the contrast color of the action bar background: white when
                // ColorUtils returns white, black otherwise. This runs only when search is
                // visible, so otherwise the refresh item keeps the icon from the menu resource; a
                // value Color.parseColor rejects is caught and logged by the outer catch.
                int color = Color.parseColor(appContext.themeManager.theme.ActionBarBgColor);
                if (ColorUtils.getContrastColor(color) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (Exception ex) {
            // Any failure here is logged; the menu inflated above stays in place.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            // Starts a new load only when none has run or the last one is FINISHED, so repeated
            // taps do not start overlapping loads that would both rebuild the cards.
            if (this.loadTask == null
                    || this.loadTask.status == BackgroundTask.Status.FINISHED) {
                this.loadTask = new LoadAccountTask();
                this.loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, and it starts without the status check used by
        // the refresh item.
        if (requestCode == 111) {
            this.loadTask = new LoadAccountTask();
            this.loadTask.execute();
        }
    }

    // ================================================================================
    // SEARCH
    // ================================================================================

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Send Query
        Intent intent = new Intent(appContext,
                ForumSearchActivity.class);
        // Opens the search screen for this forum with the submitted text, then collapses the
        // search item; returning true marks the submit as handled, so SearchView does not launch
        // its own search intent.
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        searchItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling; nothing is
        // searched until submit.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView run its default close, clearing and iconifying the
        // field.
        return false;
    }

}
