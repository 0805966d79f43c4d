/*
 * Drives the rhythm editor screen. It binds the file, settings, editing and play/stop controls,
 * and keeps their enabled state and icons in step with the rhythm state read from getDj() and with
 * the selection and save status held by the shared RhythmOrganizer and primary Controller. File
 * work runs as a chain: runIfSaved, then a storage permission check, then a FileDialog, then
 * TaskSave or TaskOpen, whose finish callbacks update the Controller and refresh the controls. The
 * busy flag, shared by New, Open and the state callback, keeps controls disabled while the rhythm
 * is replaced. Scroll offsets are saved before auto-marking and restored after it.
 */
package com.callania.metronomewifi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Loop;
import com.callania.metronomewifi.filedialog.FileDialog;
import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.FileUtils;
import com.callania.metronomewifi.utils.ViewGroupUtils;

import java.io.File;

import unnamed.Controller;
import unnamed.RhythmPreferences;
import unnamed.SettingsLauncher;

/**
 * The fragment registers itself for these callbacks in onCreateView through
 * attachToRhythmOrganizer and addDjListener, and removes itself in onDestroy. The callback methods
 * below only refresh controls or scroll; they never edit the rhythm themselves.
 */
public class EditorFragment extends Fragment
implements DJ.EditorRhythmListener, RhythmOrganizer.OnChangeListener,
        RhythmOrganizer.AutoMarkListener, RhythmOrganizer.Messager {


    /**
     * Handed to runIfSaved by the New button, so it runs either at once or after the save-changes
     * dialog resolves. It replaces the current rhythm with an empty one.
     */
    public final Runnable newRhythmAction = new Runnable() {

        // Tap the button "New"
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                App app = App.getInstance(activity);
                RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                Controller controller = app.getPrimaryController();
                // busy makes onEditorRhythmStateChange return early. Without it, a state change
                // arriving during the reset could call updateForRhythmState and re-enable controls
                // that the next line disables.
                busy = true;
                disableAllControls();
                app.getDj().stopEditorRhythm();
                rhythmOrganizer.reset();
                controller.clear();
                // markSaved after clear leaves the new rhythm with no pending changes, so a later
                // runIfSaved will not ask to save it.
                controller.markSaved();
                busy = false;
                // Controls are refreshed only after busy is false, so updateForRhythmState reads
                // the settled rhythm state and undoes disableAllControls.
                refreshAllControls();
                app.attachRhythmOrganizer();
            }
        }

    };


    /**
     * Also passed through runIfSaved. The open dialog appears only once read permission is
     * available, which may be later, from onRequestPermissionsResult under request code 100.
     */
    public final Runnable openRhythmAction = new Runnable() {

        // Tap the button "Open"
        @Override
        public void run() {

            // Start of interaction with the dialog for opening file
            checkStoragePermissionAndOpen();
        }

    };


    /**
     * Applied to every view under rhythmRoot when the rhythm state is INITIAL. Each view is
     * enabled, the play titles are shown and the playing number is hidden. For each loop, either
     * the editable count or a fixed text count is shown.
     */
    public final ViewGroupUtils.ActionKeeper editingActions = new ViewGroupUtils.ActionKeeper() {

        // Views left to switch to the display of an infinite loop
        public int pendingCount = 0;

        @Override
        public void process(View view) {
            view.setEnabled(true);
            // Example: an infinite loop view sets the counter to 2. The next
            // edit_text_playings_count is hidden (counter 1) and the next text_view_playings_count
            // is shown (counter 0). Count views reached with the counter at 0 get the opposite
            // visibility. This depends on the loop view reaching process before its two count
            // views.
            if (isInfiniteLoopView(view)) {
                pendingCount = 2;
            }
            if (view.getId() == R.id.edit_text_playings_count) {
                if (pendingCount > 0) {
                    view.setVisibility(View.GONE);
                    --pendingCount;
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            if (view.getId() == R.id.text_view_playings_count) {
                if (pendingCount > 0) {
                    view.setVisibility(View.VISIBLE);
                    --pendingCount;
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            // Both titles are shown unconditionally in editing mode; playingActions leaves their
            // visibility unchanged.
            if (view.getId() == R.id.text_view_title_play) {
                view.setVisibility(View.VISIBLE);
            }
            if (view.getId() == R.id.text_view_title_time_or_times) {
                view.setVisibility(View.VISIBLE);
            }
            if (view.getId() == R.id.text_view_playing_number) {
                view.setVisibility(View.GONE);
            }
        }

    };


    /**
     * Used instead of editingActions whenever the state is anything but INITIAL. Every view is
     * disabled, the editable count is hidden, and both the playing number and the text count are
     * shown, whatever the loop type.
     */
    public final ViewGroupUtils.ActionKeeper playingActions = new ViewGroupUtils.ActionKeeper() {

        // Disables the rhythm views while playing
        @Override
        public void process(View view) {
            view.setEnabled(false);
            if (view.getId() == R.id.edit_text_playings_count) {
                view.setVisibility(View.GONE);
            }
            if (view.getId() == R.id.text_view_playing_number) {
                view.setVisibility(View.VISIBLE);
            }
            if (view.getId() == R.id.text_view_playings_count) {
                view.setVisibility(View.VISIBLE);
            }
        }

    };


    // Text view with file name
    public TextView fileNameView;


    // Button "New"
    public ImageButton newButton;


    // Button "Open"
    public ImageButton openButton;


    // Button "Save"
    public ImageButton saveButton;


    // Button "Save as"
    public ImageButton saveAsButton;


    // Button "Settings"
    public ImageButton settingsButton;


    // Button "Add loop"
    public Button addLoopButton;


    // Button "Add bar"
    public Button addBarButton;


    // Button "Delete"
    public ImageButton deleteButton;


    // Button "Up"
    public ImageButton upButton;


    // Button "Down"
    public ImageButton downButton;


    // Button "Play/stop"
    public ImageButton playStopButton;


    // Vertical scroll for rhythm
    public ScrollView verticalScroll;


    // Horizontal scroll for rhythm
    public HorizontalScrollView horizontalScroll;


    // Root layout of the rhythm drawing
    public LinearLayout rhythmRoot;


    // Action to run after the write permission is granted
    public Runnable pendingAction;


    // Scrolling coordinates
    public int verticalScrollX;
    public int verticalScrollY;
    public int horizontalScrollX;
    public int horizontalScrollY;


    // The application is busy handling the content of the rhythm
    public boolean busy;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // busy starts false for each new instance. Only newRhythmAction and startOpenTask set it
        // to true, and each clears it before refreshing the controls.
        busy = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses one of two layouts through BackgroundResolver. Whichever is used must contain
        // every id that bindViews reads, because later methods use the bound views without null
        // checks.
        View view = inflater.inflate(BackgroundResolver.getResource(getActivity(), R.layout.fragment_editor,
                R.layout.fragment_editor_bb), container, false);
        // bindViews must run first: every later step reads the bound fields, and
        // attachToRhythmOrganizer hands rhythmRoot to the organizer.
        bindViews(view);
        refreshAllControls();
        attachToRhythmOrganizer();
        addDjListener();
        setupClickListeners();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // On resume the playing numbers are refreshed and the editing or playing actions are
        // reapplied to the drawing, so the screen shows the mode that matches the current state.
        // In play mode the view then scrolls to the selected bar.
        notifyDjOnResume();
        applyEditingActions();
        finishScreenerSetup();
        scrollToSelectedBarIfPlaying();
    }


    @Override
    public void onDestroy() {
        // Hands back rhythmRoot and removes this fragment as a listener before super.onDestroy.
        // Like the other helpers guarded by getActivity(), this does nothing when no activity is
        // attached.
        detachFromRhythmOrganizer();
        removeDjListener();
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes match the calls: 100 from checkStoragePermissionAndOpen, 200 from
        // checkStoragePermissionAndSave and 201 from checkStoragePermissionAndSaveAs. Only the
        // first result is read because each request asks for a single permission. An empty result,
        // as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 100:
                    showOpenDialog();
                    break;
                case 200:
                    // pendingAction was stored by checkWritePermission just before the request.
                    // Because of this, a follow-up such as the New or Open action behind a save
                    // prompt still runs once the save succeeds.
                    saveRhythm(pendingAction);
                    break;
                case 201:
                    showSaveDialog(pendingAction);
                    break;
                default:
                    break;
            }
        } else {
            showPermissionDenied();
        }
    }


    @Override
    public void onEditorRhythmStateChange() {
        // While New or Open is replacing the rhythm, state changes are ignored so the controls
        // stay disabled; refreshAllControls brings them up to date afterwards.
        if (busy) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            DJ.RhythmState djState = App.getInstance(activity).getDj().getRhythmState();
            // INITIAL and STARTING refresh the whole drawing and the button set, because the
            // editing or playing actions and the editing buttons depend on whether the state is
            // INITIAL. PLAYING and STOPPING only swap the play/stop icon and its enabled state.
            switch (djState) {
                case INITIAL:
                case STARTING:
                    updateForRhythmState();
                    break;
                case PLAYING:
                case STOPPING:
                    updatePlayStopButton();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onRhythmChange() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            // Any edit marks the controller as changed, so the title gains an asterisk and Save
            // becomes enabled. The App is then told through attachRhythmOrganizer, as after New
            // and Open.
            app.getPrimaryController().markChanged();
            updateTitle();
            updateSaveButton();
            app.attachRhythmOrganizer();
        }
    }


    @Override
    public void onRhythmStructureChange() {
        // Structure and selection changes only affect which editing buttons apply, so just the
        // buttons are refreshed, not the drawing.
        updateButtonStates();
    }


    @Override
    public void onSelectionChange() {
        updateButtonStates();
    }


    @Override
    public void onAutoMarkStarted() {
        // Offsets are captured before the first jump, so onAutoMarkFinished can return the view to
        // where the user was.
        saveScroll();
        scrollToSelectedBar();
    }


    @Override
    public void onAutoMarkNextBar() {
        scrollToSelectedBar();
    }


    @Override
    public void onAutoMarkFinished() {
        restoreScroll();
    }


    @Override
    public void showMessage(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            // Messages from the organizer are dropped silently when the fragment has no activity.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }


    // Lets the DJ know that the editor is resumed
    public final void notifyDjOnResume() {
        Activity activity = getActivity();
        if (activity != null) {
            App.getInstance(activity).getDj().refreshPlayingNumbers();
        }
    }


    // Tells the screener that the setup is finished
    public final void finishScreenerSetup() {
        Activity activity = getActivity();
        if (activity != null) {
            App.getInstance(activity).getScreener().setupFinished();
        }
    }


    // Listens to the rhythm state of the DJ
    public final void addDjListener() {
        Activity activity = getActivity();
        if (activity != null) {
            App.getInstance(activity).getDj().setEditorRhythmListener(this);
        }
    }


    // Stops listening to the rhythm state of the DJ
    public final void removeDjListener() {
        Activity activity = getActivity();
        if (activity != null) {
            App.getInstance(activity).getDj().removeEditorRhythmListener(this);
        }
    }


    // Gives the rhythm root and the listeners to the rhythm organizer
    public final void attachToRhythmOrganizer() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            // The background setting is passed along with the root; the same setting also selects
            // the light or regular play/stop icons in updatePlayStopButton.
            boolean isBlackBackground = app.getAppSettings().isBlackBackground();
            rhythmOrganizer.setRhythmRoot(rhythmRoot, isBlackBackground);
            rhythmOrganizer.setOnChangeListener(this);
            rhythmOrganizer.setAutoMarkListener(this);
            rhythmOrganizer.setMessager(this);
        }
    }


    // Takes the rhythm root and the listeners from the rhythm organizer
    public final void detachFromRhythmOrganizer() {
        Activity activity = getActivity();
        if (activity != null) {
            RhythmOrganizer rhythmOrganizer = App.getInstance(activity).getRhythmOrganizer();
            rhythmOrganizer.skipRhythmRoot(rhythmRoot);
            rhythmOrganizer.skipOnChangeListener(this);
            rhythmOrganizer.skipAutoMarkListener(this);
            rhythmOrganizer.skipMessager(this);
        }
    }


    // Remembers the scrolling coordinates
    public final void saveScroll() {
        // Both scroll views' x and y are stored, and restoreScroll passes them back as the same
        // pairs.
        verticalScrollX = verticalScroll.getScrollX();
        verticalScrollY = verticalScroll.getScrollY();
        horizontalScrollX = horizontalScroll.getScrollX();
        horizontalScrollY = horizontalScroll.getScrollY();
    }


    // Scrolls back to the remembered coordinates
    public final void restoreScroll() {
        // restoreScroll and scrollToView both post on verticalScroll with a 200 ms delay. A
        // restore posted after the last bar jump therefore runs after that jump instead of being
        // overtaken by it.
        verticalScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                verticalScroll.smoothScrollTo(verticalScrollX, verticalScrollY);
                horizontalScroll.smoothScrollTo(horizontalScrollX, horizontalScrollY);
            }
        }, 200L);
    }


    /**
     * Scrolls so that the view is in the center.
     *
     * @param view the drawings view
     */
    public final void scrollToView(final View view) {
        verticalScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Positions are measured relative to rhythmRoot, the content that the scroll views
                // move. They are read when the delayed runnable fires, not when it is posted.
                int viewX = ViewGroupUtils.getRelativeLeft(view, rhythmRoot);
                int viewY = ViewGroupUtils.getRelativeTop(view, rhythmRoot);
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                int verticalScrollWidth = verticalScroll.getWidth();
                int verticalScrollHeight = verticalScroll.getHeight();
                // Subtracts half the spare room from the view's position so the view sits in the
                // middle. Example: viewX 500, view width 100 and scroll width 300 give 500 - (300
                // - 100) / 2 = 400, so the visible span 400..700 holds the view at 500..600
                // centered. A negative result, for a view near the edge, is passed on as is.
                int scrollX = viewX - (verticalScrollWidth - viewWidth) / 2;
                int scrollY = viewY - (verticalScrollHeight - viewHeight) / 2;
                verticalScroll.smoothScrollTo(scrollX, scrollY);
                horizontalScroll.smoothScrollTo(scrollX, scrollY);
            }
        }, 200L);
    }


    public final void scrollToSelectedBar() {
        Activity activity = getActivity();
        if (activity != null) {
            RhythmOrganizer rhythmOrganizer = App.getInstance(activity).getRhythmOrganizer();
            // Only a selected Bar leads to a scroll; a selected Loop or an empty selection is
            // ignored.
            Element element = rhythmOrganizer.getSelectedElement();
            if (element instanceof Bar) {
                Bar bar = (Bar) element;
                int barId = bar.getId();
                // Looks up the bar's view using the bar's Integer id as the tag. When no such view
                // exists, no scroll happens.
                View barView = rhythmRoot.findViewWithTag(barId);
                if (barView != null) {
                    scrollToView(barView);
                }
            }
        }
    }


    // Scrolls to the selected bar in the play mode
    public final void scrollToSelectedBarIfPlaying() {
        Activity activity = getActivity();
        if (activity != null && App.getInstance(activity).getRhythmOrganizer().isPlayMode()) {
            scrollToSelectedBar();
        }
    }


    // Determines if there is an infinite loop in the view
    public final boolean isInfiniteLoopView(View view) {
        boolean isInfiniteLoop = false;
        // The tag is cast to Integer, so every view processed under rhythmRoot must carry either
        // no tag or an Integer id. Views without a tag yield false.
        Integer elementId = (Integer) view.getTag();
        if (elementId != null) {
            Activity activity = getActivity();
            if (activity != null) {
                RhythmOrganizer rhythmOrganizer = App.getInstance(activity).getRhythmOrganizer();
                Element element = rhythmOrganizer.getElement(elementId);
                // Ids that the organizer does not resolve to a Loop give false, as do finite
                // loops.
                if (element instanceof Loop) {
                    Loop loop = (Loop) element;
                    isInfiniteLoop = loop.isInfinite();
                }
            }
        }
        return isInfiniteLoop;
    }


    // Updates whole state of the rhythm controls
    public final void refreshAllControls() {
        // Rebuilds the title, file buttons and Settings, then the editing controls from the rhythm
        // state. It is used when the view is created and after New and Open to undo
        // disableAllControls.
        updateTitle();
        enableFileButtons();
        enableSettingsButton();
        updateForRhythmState();
    }


    // Refreshes the rhythm state and the file controls
    public final void reloadEditorState() {
        Activity activity = getActivity();
        if (activity != null) {
            // Called when a file dialog is cancelled. The primary controller is reinitialized
            // through the App before the title and file buttons are redrawn from it.
            App.getInstance(activity).initPrimaryController();
            updateTitle();
            enableFileButtons();
        }
    }


    // Enables "New", "Open", "Save" and "Save as" buttons
    public final void enableFileButtons() {
        enableNewButton();
        enableOpenButton();
        updateSaveButton();
        enableSaveAsButton();
    }


    // Enables "New" button
    public final void enableNewButton() {
        newButton.setEnabled(true);
    }


    // Enables "Open" button
    public final void enableOpenButton() {
        openButton.setEnabled(true);
    }


    // Updates state of the "Save" button
    public final void updateSaveButton() {
        // Save is enabled whenever hasUnsavedChanges is true. This includes a rhythm that has
        // never been named, even if nothing was edited.
        saveButton.setEnabled(hasUnsavedChanges());
    }


    // Enables "Save as" button
    public final void enableSaveAsButton() {
        saveAsButton.setEnabled(true);
    }


    // Enables "Settings" button
    public final void enableSettingsButton() {
        settingsButton.setEnabled(true);
    }


    // Updates all controls in accordance with the state of the rhythm
    public final void updateForRhythmState() {
        applyEditingActions();
        updateButtonStates();
    }


    // Applying of the editing or playing actions according to rhythm state
    public final void applyEditingActions() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            ViewGroupUtils.ActionKeeper rhythmActions;
            // Only INITIAL counts as editing; STARTING, PLAYING and STOPPING all lock the drawing
            // with playingActions.
            if (app.getDj().getRhythmState() == DJ.RhythmState.INITIAL) {
                rhythmActions = editingActions;
            } else {
                rhythmActions = playingActions;
            }
            ViewGroupUtils.processWithChildren(rhythmRoot, rhythmActions);
        }
    }


    // Update actual state of the buttons
    public final void updateButtonStates() {
        updateAddLoopButton();
        updateAddBarButton();
        updateDeleteButton();
        updateUpButton();
        updateDownButton();
        updatePlayStopButton();
    }


    // Updates the title
    public final void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            Controller controller = app.getPrimaryController();
            String fileName = controller.getFileName();
            // An empty or null name falls back to the nameless-rhythm string. Example: name
            // "waltz" with edits shows "waltz*". No name shows the nameless string followed by
            // "*", because an empty name counts as unsaved.
            if (TextUtils.isEmpty(fileName)) {
                fileName = activity.getString(R.string.nameless_rhythm_title);
            }
            boolean hasUnsavedChanges = hasUnsavedChanges();
            if (hasUnsavedChanges) {
                fileName = fileName + "*";
            }
            fileNameView.setText(fileName);
            // Re-enables the title that disableTitle turns off during New and Open.
            fileNameView.setEnabled(true);
        }
    }


    // Updates the state of the button "Add bar"
    public final void updateAddBarButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            // Each editing button needs both the INITIAL state and the organizer's own
            // availability check for the current selection. As a result, nothing can be edited
            // while the rhythm is starting, playing or stopping.
            DJ.RhythmState djState = app.getDj().getRhythmState();
            addBarButton
                .setEnabled(djState == DJ.RhythmState.INITIAL && rhythmOrganizer.isAddBarAvailable());
        }
    }


    // Updates the state of the button "Add loop"
    public final void updateAddLoopButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            DJ.RhythmState djState = app.getDj().getRhythmState();
            addLoopButton
                .setEnabled(djState == DJ.RhythmState.INITIAL && rhythmOrganizer.isAddLoopAvailable());
        }
    }


    // Updates the state of the button "Delete"
    public final void updateDeleteButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            DJ.RhythmState djState = app.getDj().getRhythmState();
            deleteButton
                .setEnabled(djState == DJ.RhythmState.INITIAL && rhythmOrganizer
                        .isDelSelectedElementAvailable());
        }
    }


    // Updates the state of the button "Up"
    public final void updateUpButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            DJ.RhythmState djState = app.getDj().getRhythmState();
            upButton
                .setEnabled(djState == DJ.RhythmState.INITIAL && rhythmOrganizer
                        .isUpSelectedElementAvailable());
        }
    }


    // Updates the state of the button "Down"
    public final void updateDownButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            DJ.RhythmState djState = app.getDj().getRhythmState();
            downButton
                .setEnabled(djState == DJ.RhythmState.INITIAL && rhythmOrganizer
                        .isDownSelectedElementAvailable());
        }
    }


    // Updates the state of the button "Play/Stop"
    public final void updatePlayStopButton() {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            Resources resources = app.getResources();
            DJ.RhythmState djState = app.getDj().getRhythmState();
            boolean isBlackBackground = app.getAppSettings().isBlackBackground();
            // STARTING still shows Play and STOPPING still shows Stop. The icon becomes Stop from
            // PLAYING onwards and returns to Play only at INITIAL.
            if ((djState == DJ.RhythmState.INITIAL) || (djState == DJ.RhythmState.STARTING)) {
                // Switch the display to the "Play"
                Drawable drawablePlay;
                if (isBlackBackground) {
                    drawablePlay = resources.getDrawable(R.drawable.button_play_light_selector);
                } else {
                    drawablePlay = resources.getDrawable(R.drawable.button_play_selector);
                }
                playStopButton.setImageDrawable(drawablePlay);
            } else {
                // Switch the button to the "Stop"
                Drawable drawableStop;
                if (isBlackBackground) {
                    drawableStop = resources.getDrawable(R.drawable.button_stop_light_selector);
                } else {
                    drawableStop = resources.getDrawable(R.drawable.button_stop_selector);
                }
                playStopButton.setImageDrawable(drawableStop);
            }
            // Taps are accepted only in the two stable states, and only when consistsBars() holds.
            // Example: in STARTING the button shows Play but is disabled; in STOPPING it shows
            // Stop and is disabled; with no bars it is disabled even at INITIAL.
            playStopButton
                .setEnabled(((djState == DJ.RhythmState.INITIAL) || (djState == DJ.RhythmState.PLAYING))
                    && rhythmOrganizer.consistsBars());
        }
    }


    // Disables all controls
    public final void disableAllControls() {
        // Used by New and Open together with busy, so no tap can start another file action or an
        // edit while the rhythm is being replaced.
        disableTitle();
        disableFileButtons();
        disableSettingsButton();
        disableEditingControls();
    }


    // Disables "Settings" button
    public final void disableSettingsButton() {
        settingsButton.setEnabled(false);
    }


    // Disables editing buttons and rhythm drawing
    public final void disableEditingControls() {
        disableEditingButtons();
        disableRhythmRoot();
    }


    // Disables editing buttons
    public final void disableEditingButtons() {
        addLoopButton.setEnabled(false);
        addBarButton.setEnabled(false);
        deleteButton.setEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        playStopButton.setEnabled(false);
    }


    // Disables the button "New", "Open", "Save" and "Save as"
    public final void disableFileButtons() {
        newButton.setEnabled(false);
        openButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveAsButton.setEnabled(false);
    }


    // Disables the title
    public final void disableTitle() {
        fileNameView.setEnabled(false);
    }


    // Disables rhythm drawing
    public final void disableRhythmRoot() {
        // Disables the drawing recursively. refreshAllControls later re-enables it through
        // editingActions, or keeps it disabled through playingActions.
        ViewGroupUtils.setEnabledWithChildren(rhythmRoot, false);
    }


    // Checks permission and shows the dialog of saving rhythm file
    public final void checkStoragePermissionAndSaveAs(Runnable afterAction) {
        Activity activity = getActivity();
        if (activity != null) {
            // checkWritePermission either allows the dialog now, or stores afterAction and
            // requests permission. In the second case the dialog opens from
            // onRequestPermissionsResult under code 201.
            if (checkWritePermission(activity, 201, afterAction)) {
                showSaveDialog(afterAction);
            }
        }
    }


    // Saves the rhythm under its name or asks for a name
    public final void saveRhythm(Runnable afterAction) {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            Controller controller = app.getPrimaryController();
            String name = controller.getFileName();
            // A rhythm with no name cannot be saved in place, so Save falls back to the Save as
            // dialog. Otherwise it writes to the controller's current folder and name.
            if (TextUtils.isEmpty(name)) {
                showSaveDialog(afterAction);
            } else {
                File folder = controller.getFolder();
                saveRhythm(folder, name, afterAction);
            }
        }
    }


    // Checks permission and executes rhythm saving
    public final void checkStoragePermissionAndSave(Runnable afterAction) {
        Activity activity = getActivity();
        if (activity != null) {
            // As with Save as, a missing permission defers the save to onRequestPermissionsResult,
            // this time under code 200.
            if (checkWritePermission(activity, 200, afterAction)) {
                saveRhythm(afterAction);
            }
        }
    }


    // Interaction with the dialog of saving rhythm file
    public final void showSaveDialog(final Runnable afterAction) {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            final Controller controller = app.getPrimaryController();
            File folder = controller.getFolder();
            String name = controller.getFileName();
            int fileFilterIndex = controller.getFileFilterIndex();
            // The dialog starts from the controller's last folder, name and filter index, so each
            // save reopens where the previous one left off.
            FileDialog dialog = new FileDialog.Builder(activity, FileDialog.FileOperation.SAVE)
                .fileFilters(RhythmPreferences.FILE_FILTERS)
                .folder(folder)
                .fileFilterIndex(fileFilterIndex)
                .fileName(name)
                .onFileChoicedListener(new FileDialog.OnFileChoicedListener() {
                    @Override
                    public void onFileChoiced(FileDialog fileDialog, File newFolder,
                            String newFileName) {
                        // The chosen filter index is stored on both choose and cancel, so the next
                        // dialog starts with it.
                        controller
                            .setFileFilterIndex(fileDialog
                                .getFileFilterIndex());
                        saveRhythm(newFolder, newFileName, afterAction);
                    }

                })
                .onCancelListener(new FileDialog.OnCancelListener() {
                    @Override
                    public void onCancel(FileDialog fileDialog) {
                        // Cancelling saves nothing and never runs afterAction, so a New or Open
                        // that was waiting on this save is dropped.
                        reloadEditorState();
                        controller
                            .setFileFilterIndex(fileDialog
                                .getFileFilterIndex());
                    }

                })
                .build();
            dialog.show();
        }
    }


    // Rhythm file saving
    public final void saveRhythm(final File folder, final String name, final Runnable afterAction) {
        // Writes the rhythm through a TaskSave whose Saveable wraps rhythmOrganizer.saveRhythm,
        // with the path built from folder and name.
        final Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            final RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            final Controller controller = app.getPrimaryController();
            String saveablePath = FileUtils.getFilePath(folder, name);
            TaskSave taskSave = new TaskSave(activity, new TaskSave.Saveable() {
                @Override
                public boolean save(String savePath) {
                    boolean saved;
                    saved = rhythmOrganizer.saveRhythm(savePath);
                    return saved;
                }
            }, new TaskSave.OnFinishListener() {
                @Override
                public void onFinish(boolean saved) {
                    // The controller's folder and name change only after a successful save. A
                    // failed Save as therefore keeps the old file as the current one, and
                    // afterAction runs only on success.
                    if (saved) {
                        controller.setFolder(folder);
                        controller.setFileName(name);
                        controller.markSaved();
                        updateTitle();
                        updateSaveButton();
                        Toast
                            .makeText(activity,
                                R.string.message_rhythm_successfully_saved,
                                Toast.LENGTH_SHORT)
                            .show();
                        // afterAction is null for plain Save and Save as taps. It is the pending
                        // New or Open action when the save was started from the confirmation
                        // dialog.
                        if (afterAction != null) {
                            afterAction.run();
                        }
                    } else {
                        Toast
                            .makeText(activity,
                                R.string.message_failed_to_save_rhythm,
                                Toast.LENGTH_SHORT)
                            .show();
                    }
                }

            });
            taskSave.execute(saveablePath);
        }
    }


    // Starts file opening task
    public final void startOpenTask(final File folder, final String name) {
        final Activity activity = getActivity();
        if (activity != null) {
            final App app = App.getInstance(activity);
            final RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
            final Controller controller = app.getPrimaryController();
            String openablePath = FileUtils.getFilePath(folder, name);
            // busy and the disabled controls hold until onFinish, so no tap or state callback
            // touches the controls while the rhythm loads.
            busy = true;
            disableAllControls();
            app.getDj().stopEditorRhythm();
            TaskOpen taskOpen = new TaskOpen(activity, new TaskOpen.Openable() {
                @Override
                public boolean open(String openPath) {
                    boolean opened = rhythmOrganizer.loadRhythm(openPath);
                    return opened;
                }
            }, new TaskOpen.OnFinishListener() {
                @Override
                public void onFinish(boolean opened) {
                    // On success the drawing is rebuilt with invalidate and the file becomes
                    // current. On failure the rhythm is reset to empty and the controller cleared,
                    // as with New, and a toast reports the failure.
                    if (opened) {
                        rhythmOrganizer.invalidate();
                        controller.setFolder(folder);
                        controller.setFileName(name);
                    } else {
                        rhythmOrganizer.reset();
                        controller.clear();
                        Toast
                            .makeText(activity, R.string.message_failed_to_open_rhythm,
                                Toast.LENGTH_SHORT)
                            .show();
                    }
                    // Both outcomes end marked as saved: a loaded file matches its stored copy,
                    // and an emptied rhythm has nothing to keep.
                    controller.markSaved();
                    busy = false;
                    refreshAllControls();
                    app.attachRhythmOrganizer();
                }

            });
            taskOpen.execute(openablePath);
        }
    }


    // Bind controls
    public final void bindViews(View view) {
        // The casts assume the view types in the layout; a different view type under one of these
        // ids fails here with a ClassCastException.
        fileNameView = (TextView) view.findViewById(R.id.text_view_file_name);
        newButton = (ImageButton) view.findViewById(R.id.image_button_new_rhythm);
        openButton = (ImageButton) view.findViewById(R.id.image_button_open_rhythm);
        saveButton = (ImageButton) view.findViewById(R.id.image_button_save_rhythm);
        saveAsButton = (ImageButton) view.findViewById(R.id.image_button_save_rhythm_as);
        settingsButton = (ImageButton) view.findViewById(R.id.image_button_settings);
        addLoopButton = (Button) view.findViewById(R.id.button_add_loop);
        addBarButton = (Button) view.findViewById(R.id.button_add_bar);
        deleteButton = (ImageButton) view.findViewById(R.id.image_button_delete);
        upButton = (ImageButton) view.findViewById(R.id.image_button_up);
        downButton = (ImageButton) view.findViewById(R.id.image_button_down);
        playStopButton = (ImageButton) view.findViewById(R.id.image_button_play_stop);
        verticalScroll = (ScrollView) view.findViewById(R.id.vertical_rhythm_scroll);
        horizontalScroll = (HorizontalScrollView) view.findViewById(R.id.horizontal_rhythm_scroll);
        rhythmRoot = (LinearLayout) view.findViewById(R.id.linear_layout_rhythm_root);
    }


    // Clicks setup
    public final void setupClickListeners() {

        // On tap the button "New"
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New and Open both go through runIfSaved, so unsaved edits are offered for saving
                // first.
                runIfSaved(newRhythmAction);
            }
        });

        // On tap the button "Open"
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIfSaved(openRhythmAction);
            }
        });

        // On tap the button "Save"
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null afterAction means nothing runs after a plain save.
                checkStoragePermissionAndSave(null);
            }
        });

        // On tap the button "Save as"
        saveAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermissionAndSaveAs(null);
            }
        });

        // On tap the button "Settings"
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsLauncher.launch(getActivity());
            }
        });

        // On tap the button "Add loop"
        addLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                    // The handler updates no controls itself; any refresh comes from the organizer
                    // callbacks registered in attachToRhythmOrganizer.
                    rhythmOrganizer.addLoop();
                }
            }
        });

        // On tap the button "Add bar"
        addBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                    rhythmOrganizer.addBar();
                }
            }
        });

        // On tap the button "Delete"
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                    rhythmOrganizer.delSelectedElement();
                }
            }
        });

        // On tap the button "Up"
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                    rhythmOrganizer.upSelectedElement();
                }
            }
        });

        // On tap the button "Down"
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    RhythmOrganizer rhythmOrganizer = app.getRhythmOrganizer();
                    rhythmOrganizer.downSelectedElement();
                }
            }
        });

        // On tap the button "Play/Stop"
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    App app = App.getInstance(activity);
                    // The icon is not changed here; updatePlayStopButton runs from
                    // onEditorRhythmStateChange.
                    app.getDj().toggleRhythm();
                }
            }
        });
    }


    // Perform an action if the rhythm is saved and show dialog if not
    public final void runIfSaved(final Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            Controller controller = app.getPrimaryController();
            // Only the controller's changed flag is checked, unlike hasUnsavedChanges, so an
            // unedited rhythm without a name is replaced without asking.
            if (!controller.isChanged()) {
                action.run();
            } else {
                showSaveConfirmation(action);
            }
        }
    }


    // Initiates a check of the read permission and opens the file
    public final void checkStoragePermissionAndOpen() {
        Activity activity = getActivity();
        if (activity != null) {
            // On API 23 and later without read permission, this returns false after requesting it,
            // and the dialog opens from onRequestPermissionsResult under code 100 instead.
            if (checkReadPermission(activity, 100)) {
                showOpenDialog();
            }
        }
    }


    // Shows rhythm file opening dialog
    public final void showOpenDialog() {
        final Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            final Controller controller = app.getPrimaryController();
            File folder = controller.getFolder();
            String name = controller.getFileName();
            int fileFilterIndex = controller.getFileFilterIndex();
            // Uses the same starting values and filter-index bookkeeping as showSaveDialog, but
            // the chosen file goes to startOpenTask.
            FileDialog dialog = new FileDialog.Builder(activity, FileDialog.FileOperation.OPEN)
                .fileFilters(RhythmPreferences.FILE_FILTERS)
                .folder(folder)
                .fileFilterIndex(fileFilterIndex)
                .fileName(name)
                .onFileChoicedListener(new FileDialog.OnFileChoicedListener() {
                    @Override
                    public void onFileChoiced(FileDialog fileDialog, File newFolder,
                            String newFileName) {
                        controller
                            .setFileFilterIndex(fileDialog
                                .getFileFilterIndex());
                        startOpenTask(newFolder, newFileName);
                    }

                })
                .onCancelListener(new FileDialog.OnCancelListener() {
                    @Override
                    public void onCancel(FileDialog fileDialog) {
                        reloadEditorState();
                        controller
                            .setFileFilterIndex(fileDialog
                                .getFileFilterIndex());
                    }

                })
                .build();
            dialog.show();
        }
    }


    // Shows that the permission is denied
    public final void showPermissionDenied() {
        Activity activity = getActivity();
        if (activity != null) {
            Toast
                .makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT)
                .show();
        }
    }


    // Checks the read permission and requests it if it is missing
    public final boolean checkReadPermission(Context context, int requestCode) {
        // Before API 23, storage permissions are granted at install, so the check passes. From API
        // 23 on, a missing permission is requested and false is returned, so the caller waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission =
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                requestPermissions(permissions, requestCode);
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    // Checks the write permission and requests it if it is missing
    public final boolean checkWritePermission(Context context, int requestCode, Runnable afterAction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission =
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // afterAction is kept only when a request is made, because
                // onRequestPermissionsResult needs it to continue the save. When the permission is
                // already held, the caller passes it on directly.
                this.pendingAction = afterAction;
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                requestPermissions(permissions, requestCode);
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    // If there is something unsaved in rhythm it returns true
    public final boolean hasUnsavedChanges() {
        boolean hasUnsavedChanges = false;
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            Controller controller = app.getPrimaryController();
            // A nameless rhythm always counts as unsaved; with no activity attached the result is
            // false.
            hasUnsavedChanges = (isNameEmpty()) || (controller.isChanged());
        }
        return hasUnsavedChanges;
    }


    // If the name of rhythm is empty it returns true
    public final boolean isNameEmpty() {
        boolean isNameEmpty = false;
        Activity activity = getActivity();
        if (activity != null) {
            App app = App.getInstance(activity);
            Controller controller = app.getPrimaryController();
            String name = controller.getFileName();
            isNameEmpty = TextUtils.isEmpty(name);
        }
        return isNameEmpty;
    }


    // Dialog of saving changes
    public final void showSaveConfirmation(final Runnable afterAction) {
        Activity activity = getActivity();
        if (activity != null) {
            // Reuses the confirmation layout with its three buttons and hides the apply-to-all
            // container.
            final Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_confirmation);
            TextView messageView = (TextView) dialog.findViewById(R.id.dialog_text_view_message);
            Button positiveButton = (Button) dialog.findViewById(R.id.dialog_button_positive);
            Button negativeButton = (Button) dialog.findViewById(R.id.dialog_button_negative);
            Button neutralButton = (Button) dialog.findViewById(R.id.dialog_button_neutral);
            View applyToAllView = dialog.findViewById(R.id.dialog_container_apply_to_all);
            dialog.setTitle(R.string.dialog_title_save_changes);
            messageView.setText(R.string.dialog_message_confirm_save_changes);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(R.string.dialog_button_title_yes);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(R.string.dialog_button_title_no);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(R.string.dialog_button_title_cancel);
            applyToAllView.setVisibility(View.GONE);

            // On tap the buttons
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Yes dismisses the dialog and saves, and afterAction runs only after the save
                    // succeeds. If the rhythm has no name, the Save as dialog comes first, and
                    // cancelling it drops the action.
                    dialog.dismiss();
                    checkStoragePermissionAndSave(afterAction);
                }
            });
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No discards the edits by running the action right away.
                    dialog.dismiss();
                    afterAction.run();
                }
            });
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel runs nothing, leaving the current rhythm and its changes as they are.
                    dialog.cancel();
                }
            });

            // Show the dialog
            dialog.show();
        }
    }
}
