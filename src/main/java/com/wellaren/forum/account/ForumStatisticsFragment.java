/*
 * Shows a forum module's statistics in a card. Once the activity exists, the module's account
 * state is looked up from the "ARG_MODULE_ID" argument. A background task then fetches the
 * statistics, caching them first when the state has none. On the UI thread, each non-null count
 * becomes a labelled, number-formatted row handed to a nested card whose header and row layouts
 * follow the theme's DARK or light setting. An empty or failed result hides the card, shows the
 * empty view and toasts any service message, and the progress bar shown before the fetch fades out
 * afterwards.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticRow;
import com.wellaren.data.forum.ForumAccountState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.service.result.ServiceResult;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yellowbee.craft.app.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Cast from the activity in onCreate and used for theme settings and the forum data store, so
     * every later callback relies on onCreate having run first.
     */
    protected ApplicationContext appContext;

    /**
     * Looked up for moduleId in onActivityCreated; the task reads its statistics field to decide
     * whether to call cacheStatistics first.
     */
    private ForumAccountState forumModule;
    /**
     * Read from the "ARG_MODULE_ID" argument, so the fragment must be created with an arguments
     * bundle.
     */
    protected long moduleId;
    /**
     * Starts hidden; after a successful load exactly one of this card and emptyView is visible.
     */
    private CardViewNative statisticsCard;
    private TextView emptyView;

    /**
     * Replaced on every reload; the refresh menu checks it so a second task is not started while
     * one is unfinished.
     */
    private LoadStatisticsTask statisticsTask;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        this.setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // Only the exact string "DARK" picks the dark layout; any other value, including a
        // different case, gets the light one.
        if (this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = this.appContext.forumManager.getForum(this.moduleId);

        // Looked up on the activity rather than on the fragment's own view, so these ids must be
        // unique in the activity's hierarchy; by onActivityCreated the fragment view is attached
        // and can be found.
        this.statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        // The first load starts only after forumModule and both views are set, because the task's
        // callbacks read all three.
        this.statisticsTask = new LoadStatisticsTask();
        this.statisticsTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Color.parseColor throws IllegalArgumentException for an unparseable ActionBarBgColor;
        // catching it leaves the refresh item with the icon from the menu resource.
        try {
            final MenuItem item = menu.findItem(R.id.menu_refresh);
            final int abColor = Color.parseColor(this.appContext.themeManager.theme.ActionBarBgColor);
            int contrastColor = ColorUtils.getContrastColor(abColor);
            // Picks the icon that matches the bar's contrast color: the white icon when the
            // contrast color is white, the black one for any other result.
            if (contrastColor == Color.WHITE) {
                item.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A task that is not yet FINISHED is left alone, so repeated taps do not run loads in
            // parallel.
            if (this.statisticsTask == null || this.statisticsTask.status == BackgroundTask.Status.FINISHED) {
                this.statisticsTask = new LoadStatisticsTask();
                this.statisticsTask.execute();
            }
        }
        // The super result is returned even after handling refresh, so the selection is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload, and this path starts a new task without
        // checking the status of the current one.
        if (requestCode == 111) {
            this.statisticsTask = new LoadStatisticsTask();
            this.statisticsTask.execute();
        }

    }

    private final class LoadStatisticsTask extends BackgroundTask {
        @Override
        protected final Object doInBackground() {
            // Returned as a plain Object; onPostExecute casts it back to
            // ServiceResult<ForumStatistics>, and it may be null.
            return this.fetchStatistics();
        }

        private ServiceResult<ForumStatistics> fetchStatistics() {
            try {
                // cacheStatistics runs only while the state's statistics field is null;
                // getStatistics is called in both cases.
                if (ForumStatisticsFragment.this.forumModule.statistics == null) {
                    ForumStatisticsFragment.this.appContext.forumManager.cacheStatistics(ForumStatisticsFragment.this.moduleId);
                }
                return ForumStatisticsFragment.this.appContext.forumManager.getStatistics(ForumStatisticsFragment.this.moduleId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView() can be null here; the resulting exception is caught and logged, and
                // the load continues without showing the spinner.
                final ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void onPostExecute(final Object result) {
            // doInBackground only ever returns a ServiceResult<ForumStatistics> or null, which is
            // what this cast relies on.
            final ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;

            // Skips all UI work once the fragment is detached, since getString throws
            // IllegalStateException when the fragment is not attached to an activity.
            if (ForumStatisticsFragment.this.isAdded()) {

                // Requires a non-null result, a true success flag and non-null data; anything else
                // goes to the empty-view branch.
                if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
                    // Uses the default locale's grouping, so for example 1234567 becomes
                    // "1,234,567" in an English locale.
                    final DecimalFormat df = new DecimalFormat();
                    List<StatisticRow> rows = new ArrayList<StatisticRow>();

                    // Each count is optional and null ones are skipped, so rows keep this fixed
                    // order minus any missing entries.
                    if (serviceResult.data.totalThreads != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
                        row.value = df.format(serviceResult.data.totalThreads);
                        rows.add(row);
                    }
                    if (serviceResult.data.totalPosts != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
                        row.value = df.format(serviceResult.data.totalPosts);
                        rows.add(row);
                    }
                    if (serviceResult.data.totalMembers != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.total_members);
                        row.value = df.format(serviceResult.data.totalMembers);
                        rows.add(row);
                    }
                    if (serviceResult.data.activeMembers != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.active_members);
                        row.value = df.format(serviceResult.data.activeMembers);
                        rows.add(row);
                    }
                    if (serviceResult.data.totalOnline != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.total_online);
                        row.value = df.format(serviceResult.data.totalOnline);
                        rows.add(row);
                    }
                    if (serviceResult.data.guestOnline != null) {
                        final StatisticRow row = new StatisticRow();
                        row.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
                        row.value = df.format(serviceResult.data.guestOnline);
                        rows.add(row);
                    }

                    // If all six counts are null, a successful call still ends with the empty view
                    // and no card.
                    if (rows.size() > 0) {
                        final StatisticsCard mCard = new StatisticsCard(ForumStatisticsFragment.this.appContext);
                        mCard.items = rows;
                        mCard.init();

                        // The first load installs the card with setCard; later loads pass the new
                        // card to statisticsCard.replaceCard instead.
                        if (ForumStatisticsFragment.this.statisticsCard.getCard() == null) {
                            ForumStatisticsFragment.this.statisticsCard.setCard(mCard);
                        } else {
                            ForumStatisticsFragment.this.statisticsCard.replaceCard(mCard);
                        }
                        ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                        ForumStatisticsFragment.this.emptyView.setVisibility(View.GONE);
                    } else {
                        ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                        ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                    }

                } else {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                    // The toast appears only for a non-empty message; a null result, as returned
                    // after an exception, shows no toast.
                    if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                        Toast.makeText(ForumStatisticsFragment.this.getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
                    }
                }
                try {
                    // The view can be gone by the time the task finishes; the bar fades out, and
                    // FadeOutListener sets it GONE when the animation ends.
                    if (ForumStatisticsFragment.this.getView() != null) {
                        final ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
                        final FadeOutListener listener = new FadeOutListener(progress);
                        fadeOutAnimation.setAnimationListener(listener);
                        progress.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * initChildren() iterates items, so items must be assigned before it is called; a null list would throw
     * there.
     */
    public final class StatisticsCard extends CardWithList {
        List<StatisticRow> items;

        /**
         * Rebuilt from scratch on every initChildren() call, so calling it again does not add duplicate rows.
         */
        private List<CardWithList.ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader()
        {
            StatisticsHeaderCard headerCard = new StatisticsHeaderCard(this.getContext());
            //And fill it
            headerCard.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return  headerCard;
        }

        /**
         * When iconUrl is empty the header icon is hidden; otherwise it is parsed as an image URI
         * and loaded into the icon, and the header text is tinted for the theme.
         */
        public final class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // With no view there is nothing to bind, so nothing is changed.
                if (view == null) return;

                final SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (image != null) {
                    // TextUtils.isEmpty treats both null and "" as empty, and either one hides the
                    // icon.
                    if (TextUtils.isEmpty(this.iconUrl)) {
                        image.setVisibility(View.GONE);
                    } else {
                        try {
                            // Parsing the URI or building the controller can throw; the error is
                            // logged and the icon keeps whatever it showed before.
                            final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.iconUrl)).build());
                            builder.d = false;
                            image.setController(builder
                                    .setOldController(image.getController()).build());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

                final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);
                    // Same "DARK" test as the fragment layouts, so the header title color always
                    // matches the chosen row layouts.
                    if (ForumStatisticsFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
                    {
                        title.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }


        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Each row copies the label and value strings from one StatisticRow, and every row
            // uses the same list icon.
            rows = new ArrayList<CardWithList.ListObject>();
            for (StatisticRow item : items) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }
            return rows;
        }

        @Override
        protected final void initCard()
        {
            a(false);
        }

        @Override
        public final View setupChildView(final CardWithList.ListObject cell, final View view) {
            // Every layout that getChildLayoutId() returns must contain row_label, row_value and the icon id, or
            // the calls below throw on a null view.
            final TextView label = (TextView) view.findViewById(R.id.row_label);
            final TextView value = (TextView) view.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) view.findViewById(android.support.v4.R.id.icon);

            StatisticsRow mCell = (StatisticsRow) cell;
            label.setText(mCell.label);

            // Values longer than 20 characters are cut to their first 19 plus "...". For example,
            // a 25-character value becomes 22 characters, while a value of exactly 20 is shown
            // whole.
            if (mCell.value.length() > 20) {
                value.setText(mCell.value.substring(0, 19) + "...");
            } else {
                value.setText(mCell.value);
            }

            icon.setImageResource(mCell.iconRes);
            // Applies one fixed tint to every row icon, with alpha 200 out of 255, over the
            // drawable's own color.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public final int getChildLayoutId()
        {
            // Chooses the row layout by the same theme test, so row text contrasts with the
            // background picked in onCreateView.
            if (ForumStatisticsFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        /**
         * Holds the strings and icon resource that setupChildView(cell, view) binds into one row view.
         */
        public final class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(Card parentCard) {
                super(parentCard);

                // The callback passed here shows the row's full value in a long toast, so a value
                // shortened in setupChildView(cell, view) can still be read in full.
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public final void onItemClick(CardWithList.ListObject card) {
                        // Only StatisticsRow instances register this callback, which is what the
                        // cast relies on.
                        StatisticsRow row = (StatisticsRow) card;
                        Toast.makeText(ForumStatisticsFragment.this.appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }


        }
    }

    /**
     * Needed because an Animation does not keep its end state by default, so without hiding the
     * bar afterwards it would reappear at full opacity.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // GONE rather than INVISIBLE, so the finished progress bar no longer takes up layout
            // space.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public final void onAnimationStart(final Animation animation) {

        }
    }
}
