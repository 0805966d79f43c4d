package com.callania.metronomewifi;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callania.metronomewifi.App.OnFinishListener;
import com.callania.metronomewifi.AppSettings.OnBlackBackgroundChangeListener;
import com.callania.metronomewifi.AppSettings.OnKeepScreenOnChangeListener;
import com.callania.metronomewifi.AppSettings.OnShowLogChangeListener;
import com.callania.metronomewifi.Screener.ScreenName;
import com.callania.metronomewifi.TickDescription.TickListener;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.evnoza.arnold.framework.impl.AndroidGameActivity;
import com.evnoza.arnold.framework.impl.OnSetupGLGameFragmentFailListener;

import unnamed.Counter;

/**
 * Activity related to all screens.
 */
public class MainActivity extends AndroidGameActivity
implements Screener.FragmentSetter, Screener.ShowScreenListener,
OnSetupGLGameFragmentFailListener, OnKeepScreenOnChangeListener,
OnBlackBackgroundChangeListener, OnShowLogChangeListener {

    /*
     * Fields.
     */

    /**
     * Whether a fragment is shown.
     */
    public boolean fragmentShown;

    /**
     * Application title.
     */
    public CharSequence appTitle;

    /**
     * Current title.
     */
    public CharSequence currentTitle;

    /**
     * Localized screen names.
     */
    public String[] screenNames;

    /**
     * Navigation drawer.
     */
    public DrawerLayout drawerLayout;

    /**
     * List view for navigation drawer.
     */
    public ListView navListView;

    /**
     * Navigation list adapter.
     */
    public NavDrawerAdapter navAdapter;

    /**
     * Drawer toggle.
     */
    public ActionBarDrawerToggle drawerToggle;

    /**
     * When {code true}, the drawer panel will be open programmatically on returning to the first
     * destination.
     */
    public boolean firstResume;

    /*
     * Creating methods: onCreate..., load..., show...
     */

    /**
     * Called by the system when the activity is starting.<br>
     * Checks preparatory state; if it is not ready, starts splash activity and finishes.<br>
     * Sets content view.<br>
     * Configures action bar.<br>
     * Binds left side drawer panel.<br>
     * Starts screener.<br>
     * Sets listeners.
     *
     * @param instanceState {@code Bundle} object containing the activity's previous state.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // When preparation is not ready, none of the fields below are set. So drawerToggle stays
        // null, which is why onPostCreate, onConfigurationChanged and onOptionsItemSelected check
        // it. firstResume also stays false, so onResume selects no screen.
        if (!isPreparationReady()) {
            // Something wrong, start splash activity.
            startSplashActivity();
            // isFinishing() is then true in onDestroy, so the application stop path there also
            // runs for this early exit.
            finish();
        }
        else {
            // Preparation is ready, continue starting.
            setKeepScreenOn(App.getInstance(this).getAppSettings().isKeepScreenOn());
            // The layout variant depends on the black background setting. It is picked only here,
            // which is why a change of that setting recreates the activity.
            setContentView(
                    BackgroundResolver.getResource(
                            this, R.layout.activity_main, R.layout.activity_main_bb));
            // True only for a fresh start. After recreation the saved state is non-null, so the
            // stored screen is not re-selected and the drawer state is not restored.
            firstResume = (instanceState == null);
            fragmentShown = (getFragmentManager().findFragmentById(R.id.content_frame) != null);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            navListView = (ListView) findViewById(R.id.list_view_nav_drawer);
            // Both titles start from the activity label. currentTitle is shown while the drawer is
            // closed and appTitle while it is open.
            appTitle = currentTitle = getTitle();
            screenNames = getResources().getStringArray(R.array.array_screens);
            // The adapter must exist before the tick and show-log listeners are registered, since
            // both call notifyDataSetChanged on it.
            navAdapter = setupNavDrawer(navListView, screenNames);
            setupActionBar();
            // Needs drawerLayout from the lookup above; the toggle adds itself as the drawer
            // listener.
            drawerToggle = createDrawerToggle(drawerLayout);
            registerSyncListener();
            registerDonator();
            startScreener();
            registerScreenerListeners();
            registerTickListener();
            setKeepScreenOnListener();
            addBlackBackgroundListener();
            setShowLogListener();
        }
    }

    /**
     * Called when the activity starts interacting with the user.<br>
     * On the first resume, shows the stored screen again.
     *
     * @see #onPause
     */
    @Override
    public void onResume() {
        super.onResume();
        App.getInstance(this).getWiFiOutput().setActivity(this);
        if (firstResume) {
            // force is true because the counter already holds this position, so a non-forced call
            // would show nothing. closeDrawer is false so the stored drawer state is kept.
            selectScreen(App.getInstance(this).getCounter().getScreenPosition(), true, false);
        }
    }

    /**
     * Implements {@link android.app.Activity#onStart()}.
     *
     * @see #onStop
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Implements {@link android.app.Activity#onStop()}.
     *
     * @see #onStart
     * @see #onRestart
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Implements {@link android.app.Activity#onRestart()}.
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Called when activity is destroyed.<br>
     * Unregisters listeners.<br>
     * Closes application if activity is finishing.
     */
    @Override
    public void onDestroy() {
        // Unregistration runs in the reverse order of registration in onCreate.
        skipShowLogListener();
        removeBlackBackgroundListener();
        skipKeepScreenOnListener();
        unregisterTickListener();
        unregisterScreenerListeners();
        unregisterDonator();
        unregisterSyncListener();
        // Only when the activity goes away for good; a destroy for recreation keeps the
        // application running.
        if (isFinishing()) {
            // Stops the application when whole activity is finishing.
            // It's not necessary to wait answer.
            App.getInstance(this).stopWithCallback(new OnFinishListener() {
                @Override
                public void onFinish() {

                }
            });

            // Reset so that the next showFragment uses add rather than replace.
            fragmentShown = false;
        }
        super.onDestroy();
    }

    /**
     * Passes the activity result to the donator; calls the super implementation
     * if the donator does not handle it.
     *
     * @param requestCode The integer request code originally supplied to
     *                    {@code startActivityForResult()}, allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity through its
     *                    {@code setResult()}.
     * @param intent      An intent, which can return result data to the caller (various data
     *                    can be attached to intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The donator gets the result first; only a result it does not handle reaches the default
        // handling.
        if (!App.getInstance(this).getDonator().handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Called by fragment when fatal error occurred.
     */
    @Override
    public void onSetupGLGameFragmentFail() {
        // The fail screen goes through showFragment, so it is added or replaces the current screen
        // like any other.
        FailFragment fragment = new FailFragment();
        showFragment(fragment);
    }

    /**
     * {@code Listener} of keep screen on parameter changing.
     *
     * @param keepScreenOn new value of keeping the screen on flag
     */
    @Override
    public void onKeepScreenOnChange(boolean keepScreenOn) {
        setKeepScreenOn(keepScreenOn);
    }

    /**
     * {@code Listener} of black background parameter changing.
     *
     * @param blackBackground new value of black background flag
     */
    @Override
    public void onBlackBackgroundChange(boolean blackBackground) {
        // Recreates activity to apply the new background.
        recreate();
    }

    /**
     * {@code Listener} of show log parameter changing.
     *
     * @param showLog new value of show log flag
     */
    @Override
    public void onShowLogChange(boolean showLog) {
        // Redraws the list so getView hides or shows the log row according to the new setting.
        navAdapter.notifyDataSetChanged();
    }

    /**
     * Implements {@link android.app.Activity#onPostCreate(Bundle)}.
     *
     * @param instanceState {@link android.app.Activity#onPostCreate(Bundle)}
     */
    @Override
    public void onPostCreate(Bundle instanceState) {
        super.onPostCreate(instanceState);
        if (drawerToggle != null) {
            // Brings the indicator in line with the drawer state that DrawerLayout restored.
            drawerToggle.syncState();
        }
    }

    /**
     * Implements {@link android.app.Activity#onPostResume()}.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Implements {@link android.app.Activity#onPause()}.
     */
    @Override
    public void onPause() {
        super.onPause();
        App.getInstance(this).getWiFiOutput().skipActivity(this);
    }

    /**
     * Implements {@link android.app.Activity#onConfigurationChanged(Configuration)}.
     *
     * @param newConfig {@link android.app.Activity#onConfigurationChanged(Configuration)}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Implements {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}.
     *
     * @param item {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}
     * @return {@link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first, so a tap on it opens or closes the drawer.
        if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when this activity show a screen.
     */
    @Override
    public void onShowScreen() {
        // Runs once after a fresh start and reopens the drawer if the counter says it was open.
        if (firstResume) {
            boolean drawerShown = App.getInstance(this).getCounter().isDrawerOpened();
            boolean opened = drawerLayout.isDrawerOpen(Gravity.START);
            if (drawerShown && !opened) {
                drawerLayout.openDrawer(navListView);
                // Called directly so the open title, the counter flag and the menu are updated at
                // once, without waiting for the opening animation to settle.
                drawerToggle.onDrawerOpened(drawerLayout);
            }
            // Cleared here, not in onResume, so the drawer is restored only after the first screen
            // has been shown.
            firstResume = false;
        }
    }

    /**
     * Creates fragment for the screen and shows it.
     *
     * @param nextScreenName name of the screen to show
     */
    @Override
    public void setFragment(ScreenName nextScreenName) {
        // createFragment returns null for an unlisted name, and then the current fragment stays.
        Fragment nextFragment = createFragment(nextScreenName);
        if (nextFragment != null) {
            showFragment(nextFragment);
        }
    }

    /**
     * Sets title in action bar.
     *
     * @param title Title to set. Usually is the label of the activity
     */
    @Override
    public void setTitle(CharSequence title) {
        // Kept so the drawer-closed callback can put the screen title back.
        currentTitle = title;
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    /**
     * Processes information from {@code TickDescription} and set new drawable in the list items.
     */
    public TickListener tickListener = new TickListener() {
        @Override
        public void onTick() {
            // A tick state change can move the icon to another row, so all rows are rebound.
            navAdapter.notifyDataSetChanged();
        }
    };

    /*
     * Action bar methods.
     */

    /**
     * Creates drawer toggle.
     *
     * @return constructed drawer toggle
     */
    public final ActionBarDrawerToggle createDrawerToggle(DrawerLayout drawerLayout) {
        // The callbacks also store the drawer state in the counter, which onShowScreen reads after
        // the next fresh start.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                App.getInstance(MainActivity.this).getCounter().setDrawerOpened(false);
                ActionBar ab = MainActivity.this.getActionBar();
                if (ab != null) {
                    // While the drawer is closed the bar shows the selected screen's title, and
                    // while it is open the application title.
                    ab.setTitle(MainActivity.this.currentTitle);
                }
                invalidateOptionsMenu(); // Creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                App.getInstance(MainActivity.this).getCounter().setDrawerOpened(true);
                ActionBar ab = MainActivity.this.getActionBar();
                if (ab != null) {
                    ab.setTitle(MainActivity.this.appTitle);
                }
                invalidateOptionsMenu(); // Creates call to onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);

        return drawerToggle;
    }

    /*
     * Drawer methods.
     */

    /**
     * Navigation (drawer) list adapter.
     */
    public class NavDrawerAdapter extends BaseAdapter {

        /**
         * List position doubles as the screen index used by showScreen and by the tick index
         * helpers.
         */
        public final LayoutInflater inflater;
        public final String[] names;

        public NavDrawerAdapter(String[] itemTexts) {
            this.names = itemTexts;
            inflater = LayoutInflater.from(MainActivity.this);
        }

        /**
         * Returns the number of items in the data container.
         *
         * @return the number of items in the data container
         */
        @Override
        public int getCount() {
            // Counts the log row even when it is hidden; getView collapses that row instead.
            return names.length;
        }

        /**
         * Returns a data item with {@code position} from the data container.
         * If {@code position} is out of range of the data container, returns {@code null}.
         *
         * @param position data position
         * @return data item with {@code position} from the data container
         */
        @Override
        public Object getItem(int position) {
            Object item = null;
            // Out-of-range positions give null rather than throwing.
            if (0 <= position && position < names.length) {
                item = names[position];
            }
            return item;
        }

        /**
         * Returns {@code position}.
         *
         * @param position data position
         * @return {@code position}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns {@code View} for {@code AdapterView}.
         *
         * @param position    position in adapter
         * @param convertView available {@code View}
         * @param parent      {@code AdapterView}
         * @return {@code View} for {@code AdapterView}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Views are recycled, so visibility, text and icon are all set again on each call.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);
            }
            if (0 <= position && position < names.length) {
                boolean showNavItem = true;
                // Relies on the log row position equalling ScreenName.LOG.ordinal(), so the order
                // of array_screens and of ScreenName must agree.
                if (position == ScreenName.LOG.ordinal()) {
                    showNavItem = App.getInstance(MainActivity.this).getAppSettings().isShowLog();
                }
                // GONE rather than INVISIBLE, so the hidden row takes no space.
                itemView.setVisibility(showNavItem ? View.VISIBLE : View.GONE);
                TextView text = (TextView) itemView.findViewById(R.id.nav_item_text_view);
                ImageView icon = (ImageView) itemView.findViewById(R.id.nav_item_image_view);
                setItemText(text, position);
                setItemIcon(icon, position);
            }
            return itemView;
        }

        public final void setItemText(TextView text, int position) {
            if (0 <= position && position < names.length) {
                text.setText(names[position]);
            }
        }

        public final void setItemIcon(ImageView icon, int position) {
            TickDescription description = App.getInstance(MainActivity.this).getTickDescription();
            TickDescription.TickScope tickScope = description.getScope();
            TickDescription.TickSource tickSource = description.getSource();
            // An index of -1 matches no row, so no icon is shown anywhere.
            int tickIndex = getTickIndex(tickScope, tickSource);
            if (position == tickIndex) {
                if (setIconForTick(icon, tickScope, tickSource)) {
                    icon.setVisibility(View.VISIBLE);
                }
                else {
                    icon.setVisibility(View.INVISIBLE);
                }
            }
            else {
                icon.setVisibility(View.INVISIBLE);
            }
        }

        public final int getTickIndex(TickDescription.TickScope tickScope,
                TickDescription.TickSource tickSource) {
            // A collective client marks the row of its tick source, and NONE counts as the network
            // row. Other scopes use getScreenIndex, where NONE gives -1. Example:
            // COLLECTIVE_CLIENT with NONE gives row 2, while SOLO with NONE gives no row.
            return (tickScope == TickDescription.TickScope.COLLECTIVE_CLIENT)
                    ? getSourceIndex(tickSource) : getScreenIndex(tickSource);
        }

        /**
         * These indices must match the positions in showScreen: 0 metronome, 1 editor, 2 network.
         */
        public final int getSourceIndex(TickDescription.TickSource tickSource) {
            switch (tickSource) {
                case METRONOME:
                    return 0;
                case EDITOR:
                    return 1;
                case NETWORK:
                case NONE:
                    return 2;
                default:
                    return -1;
            }
        }

        public final int getScreenIndex(TickDescription.TickSource tickSource) {
            switch (tickSource) {
                case METRONOME:
                    return 0;
                case EDITOR:
                    return 1;
                case NETWORK:
                    return 2;
                default:
                    return -1;
            }
        }

        /**
         * Returns false when no icon applies, and the caller then hides the icon. A collective
         * client whose source is METRONOME or EDITOR gets false here, even though getTickIndex
         * points at its row.
         */
        public final boolean setIconForTick(ImageView icon,
                TickDescription.TickScope tickScope, TickDescription.TickSource tickSource) {
            switch (tickScope) {
                case SOLO:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_metronome_waveless_white));
                    return true;
                case COLLECTIVE_CLIENT:
                    if (tickSource == TickDescription.TickSource.NONE) {
                        icon.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_metronome_stroked_white));
                        return true;
                    }
                    else
                        if (tickSource == TickDescription.TickSource.NETWORK) {
                            icon.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_metronome_white));
                            return true;
                        }
                        else {
                            return false;
                        }
                case COLLECTIVE_SERVER:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_metronome_white));
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Creates adapter for list view and applies it.
     *
     * @param listView nav drawer list view
     * @param navItems array of item descriptions
     * @return installed adapter for nav drawer
     */
    public final NavDrawerAdapter setupNavDrawer(final ListView listView, String[] navItems) {
        final NavDrawerAdapter adapter = new NavDrawerAdapter(navItems);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // INVALID_POSITION is skipped. force is false, so tapping the current screen only
                // closes the drawer and resets the title.
                if (position != AdapterView.INVALID_POSITION) {
                    selectScreen(position, false, true);
                }
            }
        };
        listView.setOnItemClickListener(clickListener);
        return adapter;
    }

    /*
     * Fragment methods.
     */

    /**
     * Chooses appropriate method of replacing fragment and passes {@code fragment} to it.
     *
     * @param fragment fragment to show
     */
    public final void showFragment(Fragment fragment) {
        // The first fragment goes into the empty frame with add; later ones replace it with
        // animation.
        if (fragmentShown) {
            replaceFragment(fragment);
        }
        else {
            addFragment(fragment);
            fragmentShown = true;
        }
    }

    /**
     * Configures the action bar.
     */
    public final void setupActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
    }

    /**
     * Adds a new fragment without animation.
     *
     * @param fragment fragment to add
     */
    public final void addFragment(Fragment fragment) {
        // Add it to the activity. Animation will not work.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * Replaces current fragment with a new fragment with 'slide in' animation.
     *
     * @param fragment fragment to replace current fragment
     */
    public final void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The order is enter, exit, pop enter, pop exit.
        ft.setCustomAnimations(
                R.animator.slide_in_right,
                R.animator.slide_out_left,
                R.animator.slide_in_left,
                R.animator.slide_out_right
        );
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /*
     * Screen methods.
     */

    /**
     * Selects screen by the list position.<br>
     * If {@code force} is {code true}, shows content of the screen by the list
     * position, even if current screen position is equal to the selected position.<br>
     * If {@code closeDrawer} is {code true}, closes navigation drawer, sets title of
     * the selected fragment.
     *
     * @param position    list position
     * @param force       if {code true}, shows already selected screen again
     * @param closeDrawer if {code true}, closes navigation drawer, sets title of the selected fragment
     */
    public final void selectScreen(int position, boolean force, boolean closeDrawer) {
        // The counter keeps the selected position across activity instances.
        Counter counter = App.getInstance(this).getCounter();
        // Without force, choosing the current position again does not rebuild the screen.
        if (position != counter.getScreenPosition() || force) {
            // Show screen.
            counter.setScreenPosition(position);
            showScreen(position);
            // Mark position as chosen.
            navListView.setItemChecked(position, true);
        }
        // screenNames[position] is read here, so position must lie within the array when
        // closeDrawer is true. Example: label "Metronome" with name "Settings" gives "Metronome -
        // Settings".
        if (closeDrawer) {
            drawerLayout.closeDrawer(navListView);
            // Set title with choice description.
            setTitle(appTitle + " - " + screenNames[position]);
        }
    }

    /**
     * Shows screen by the selected position.
     *
     * @param position list position
     */
    public final void showScreen(int position) {
        Screener screener = App.getInstance(this).getScreener();
        // Positions follow the order of array_screens; anything outside 0 to 8 shows nothing.
        switch (position) {
            case 0:
                screener.showScreen(ScreenName.METRONOME);
                break;
            case 1:
                screener.showScreen(ScreenName.EDITOR);
                break;
            case 2:
                screener.showScreen(ScreenName.NETWORK);
                break;
            case 3:
                screener.showScreen(ScreenName.ADJUST);
                break;
            case 4:
                screener.showScreen(ScreenName.SETTINGS);
                break;
            case 5:
                screener.showScreen(ScreenName.DONATIONS);
                break;
            case 6:
                screener.showScreen(ScreenName.ABOUT);
                break;
            case 7:
                screener.showScreen(ScreenName.THANKS);
                break;
            case 8:
                screener.showScreen(ScreenName.LOG);
                break;
            default:
                break;
        }
    }

    /**
     * Returns new instance of fragment for screen by its name or {@code null} if nothing to show.
     *
     * @param nextScreenName screen name
     * @return new instance of fragment for screen by its name or {@code null} if nothing to show
     */
    public final Fragment createFragment(ScreenName nextScreenName) {
        Fragment nextFragment = null;
        // nextScreenName must not be null, since a switch on a null enum throws
        // NullPointerException. Unlisted names leave the result null.
        switch (nextScreenName) {
            case METRONOME:
                nextFragment = new MetronomeFragment();
                break;
            case EDITOR:
                nextFragment = new EditorFragment();
                break;
            case NETWORK:
                nextFragment = new NetworkFragment();
                break;
            case ADJUST:
                nextFragment = new AdjustFragment();
                break;
            case SETTINGS:
                nextFragment = new SettingsFragment();
                break;
            case DONATIONS:
                nextFragment = new DonationsFragment();
                break;
            case ABOUT:
                nextFragment = new AboutFragment();
                break;
            case THANKS:
                nextFragment = new ThanksFragment();
                break;
            case LOG:
                nextFragment = new LogFragment();
                break;
        }
        return nextFragment;
    }

    /*
     * Preparation methods.
     */

    public final boolean isPreparationReady() {
        Preparatory preparatory = App.getInstance(this).getPreparatory();
        // Any state other than READY sends onCreate to the splash activity.
        return (preparatory.getState() == Preparatory.State.READY);
    }

    public final void startSplashActivity() {
        startActivity(new Intent(this, SplashActivity.class));
    }

    /*
     * Miscellaneous methods.
     */

    /**
     * Sets keeping of screen flag.
     *
     * @param on the screen based on it
     */
    public final void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /*
     * Listeners registration methods.
     */

    public final void startScreener() {
        App.getInstance(this).getScreener().release();
    }

    /**
     * This activity then receives fragment requests through setFragment and show notifications
     * through onShowScreen from the shared screener.
     */
    public final void registerScreenerListeners() {
        Screener screener = App.getInstance(this).getScreener();
        screener.setFragmentSetter(this);
        screener.setShowScreenListener(this);
    }

    public final void unregisterScreenerListeners() {
        Screener screener = App.getInstance(this).getScreener();
        screener.removeFragmentSetter(this);
        screener.removeShowScreenListener(this);
    }

    public final void registerTickListener() {
        // The same listener instance is passed to removeListener in onDestroy.
        App.getInstance(this).getTickDescription().addListener(tickListener);
    }

    public final void unregisterTickListener() {
        App.getInstance(this).getTickDescription().removeListener(tickListener);
    }

    public final void setKeepScreenOnListener() {
        App.getInstance(this).getAppSettings().setOnKeepScreenOnChangeListener(this);
    }

    public final void skipKeepScreenOnListener() {
        App.getInstance(this).getAppSettings().skipOnKeepScreenOnChangeListener(this);
    }

    public final void addBlackBackgroundListener() {
        App.getInstance(this).getAppSettings().addOnBlackBackgroundChangeListener(this);
    }

    public final void removeBlackBackgroundListener() {
        App.getInstance(this).getAppSettings().removeOnBlackBackgroundChangeListener(this);
    }

    public final void setShowLogListener() {
        App.getInstance(this).getAppSettings().setOnShowLogChangeListener(this);
    }

    public final void skipShowLogListener() {
        App.getInstance(this).getAppSettings().skipOnShowLogChangeListener(this);
    }

    public final void registerDonator() {
        App.getInstance(this).getDonator().registerActivity(this);
    }

    public final void unregisterDonator() {
        App.getInstance(this).getDonator().unregisterActivity(this);
    }

    public final void registerSyncListener() {
        App.getInstance(this).getRhythmOrganizer().registerActivity(this);
    }

    public final void unregisterSyncListener() {
        App.getInstance(this).getRhythmOrganizer().unregisterActivity(this);
    }
}
