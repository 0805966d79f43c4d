/*
 * Drives the rhythm editor through its own views under Robolectric, then checks the rhythm model
 * held by the app's RhythmOrganizer. Before each test the main activity is started and the editor
 * screen is opened. An element's view carries the element's id as its tag, and viewOf and tap use
 * this to link model and views. The tests cover building loops and bars, bar settings, playback
 * marking the playing bar, the save-changes question, the rhythm file's layout, restoring after a
 * new process, refusing bad names and files, and rebuilding views after recreation. The touch
 * helpers at the end send raw MotionEvents where a click cannot do the job.
 */
package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Loop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

    /**
     * The controller is also used to pause, destroy and recreate the activity in later tests.
     */
    private ActivityController<MainActivity> main;
    /**
     * Replaced after recreation, since a new fragment is built then.
     */
    private EditorFragment editor;
    private RhythmOrganizer organizer;

    @Before
    public void openEditor() {
        main = AppStarter.startMain();
        editor = (EditorFragment) AppStarter.openScreen(main.get(), Screener.ScreenName.EDITOR);
        organizer = AppStarter.app().getRhythmOrganizer();
    }

    /**
     * The rhythm root view's first child is tagged with the root loop's id, and the organizer
     * resolves that id to the element.
     */
    private Loop root() {
        return (Loop) organizer.getElement(((Integer) editor.rhythmRoot.getChildAt(0).getTag()));
    }

    /**
     * Returns null for an element that has no view, as after deletion.
     */
    private View viewOf(Element element) {
        return editor.rhythmRoot.findViewWithTag(element.getId());
    }

    /**
     * A click on an element's view selects it; a second click on the selected element clears the
     * selection.
     */
    private void tap(Element element) {
        viewOf(element).performClick();
    }

    @Test
    public void buildsRhythmWithLoopsAndBarsAndSetsLoopCounts() {
        Loop root = root();
        // With nothing selected, both additions go into the root: the loop at index 0, the bar at
        // index 1.
        editor.addLoopButton.performClick();
        editor.addBarButton.performClick();
        Loop loop = (Loop) root.get(0);
        Bar bar = (Bar) root.get(1);
        // Selecting the loop makes the next Add bar put the bar inside it.
        tap(loop);
        editor.addBarButton.performClick();
        assertTrue(loop.get(0) instanceof Bar);

        tap(bar);
        assertSame(bar, organizer.getSelectedElement());
        // The bar is last in the root, so Down is disabled.
        assertFalse(editor.downButton.isEnabled());
        editor.upButton.performClick();
        assertEquals(0, root.indexOf(bar));
        ViewGroup rootView = (ViewGroup) viewOf(root);
        // In the root's view, each child sits one place after its model index.
        assertSame(viewOf(bar), rootView.getChildAt(1));
        editor.downButton.performClick();
        assertEquals(1, root.indexOf(bar));
        assertSame(viewOf(bar), rootView.getChildAt(2));

        // Delete drops the selected bar and its view. Afterwards Delete is disabled.
        editor.deleteButton.performClick();
        assertEquals(1, root.getChildsCount());
        assertEquals(null, viewOf(bar));
        assertFalse(editor.deleteButton.isEnabled());

        tap(loop);
        // The second tap clears the selection, and with nothing selected Add bar is disabled.
        tap(loop);
        assertEquals(null, organizer.getSelectedElement());
        assertFalse(editor.addBarButton.isEnabled());
        // The trailing "*" marks the rhythm as changed since it was last saved.
        assertTrue(editor.fileNameView.getText().toString().endsWith("*"));

        View view = viewOf(loop);
        EditText count = view.findViewById(R.id.edit_text_playings_count);
        // The playings count is taken from the field's text as it is set, without any confirm
        // step.
        count.setText("12");
        assertEquals(12, loop.getPlayingsCount());
        ((CheckBox) view.findViewById(R.id.check_box_infinite_loop)).setChecked(true);
        // Once a loop is infinite, the count field is hidden and the label shows the infinity
        // sign.
        assertTrue(loop.isInfinite());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals("\u221e", ((TextView) view.findViewById(R.id.text_view_playings_count)).getText().toString());
    }

    @Test
    public void setsBarTempoSignatureAndAccent() {
        editor.addBarButton.performClick();
        Bar bar = (Bar) root().get(0);
        View view = viewOf(bar);
        TextView tempo = view.findViewById(R.id.text_view_tempo);
        // A new bar starts at 120.
        assertEquals("120", tempo.getText().toString());

        view.findViewById(R.id.button_increase_tempo).performClick();
        // Each press of increase or decrease moves the tempo by 0.5, so 120 → 120.5 → 120 → 119.5.
        assertEquals(120.5f, bar.getTempo(), 0f);
        view.findViewById(R.id.button_decrease_tempo).performClick();
        view.findViewById(R.id.button_decrease_tempo).performClick();
        assertEquals("119.5", tempo.getText().toString());

        SeekBar seekBar = view.findViewById(R.id.seek_bar_tempo);
        // Lets layout give the seek bar its width before the drag reads it.
        AppStarter.idle(50);
        // Ten pixels past the track's right end, so the tempo is clamped to its maximum.
        drag(seekBar, seekBar.getWidth() - seekBar.getPaddingRight() + 10);
        assertEquals(RhythmOrganizer.maxTempo, bar.getTempo(8), 0f);
        assertEquals("208", tempo.getText().toString());

        view.findViewById(R.id.image_button_tap_tempo).performClick();
        Dialog tapDialog = Screens.latestDialog();
        View field = tapDialog.findViewById(R.id.dialog_tap_field);
        // Four taps 500 ms apart on the looper's clock; one beat every 0.5 s is 120 bpm.
        for (int i = 0; i < 4; i++) {
            touch(field);
            AppStarter.idle(500);
        }
        // Taps half a second apart of the looper's clock; other threads may move that clock a
        // little further, so the tempo is near 120 and exactly what the dialog shows.
        String shown = ((TextView) tapDialog.findViewById(R.id.dialog_text_view_tempo)).getText().toString();
        // The tempo is applied only when the dialog is confirmed.
        tapDialog.findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(120f, bar.getTempo(), 10f);
        assertEquals(shown, tempo.getText().toString());

        ((Spinner) view.findViewById(R.id.spinner_time_signature_numerator)).setSelection(2);
        ((Spinner) view.findViewById(R.id.spinner_time_signature_denominator)).setSelection(2);
        // Lets the spinners deliver their selections. Position 2 gives numerator 3 and denominator
        // 8.
        AppStarter.idle(100);
        assertEquals(3, bar.getTimeSignatureNumerator());
        assertEquals(8, bar.getTimeSignatureDenominator());
        // With 3/8 chosen, the additional tempo layout is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_additional_tempo).getVisibility());

        ((CheckBox) view.findViewById(R.id.check_box_accent)).setChecked(false);
        assertFalse(bar.isAccented());
    }

    /**
     * Native graphics, so the bottom row is measured with real fonts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playsAndStopsMarkingThePlayingBar() {
        editor.addBarButton.performClick();
        editor.addBarButton.performClick();
        Bar first = (Bar) root().get(0);
        Bar second = (Bar) root().get(1);
        for (Bar bar : new Bar[] {first, second}) {
            // One quarter at 208 bpm: a bar lasts under 0.3 s.
            ((Spinner) viewOf(bar).findViewById(R.id.spinner_time_signature_numerator)).setSelection(0);
            // At 208 bpm with one beat per bar, both bars pass quickly, well within the wait
            // below.
            bar.setTempo(208f, 4);
        }
        // Lets the spinner selections reach the bars before playback starts.
        AppStarter.idle(50);
        DJ dj = AppStarter.app().getDj();
        // The bottom row fits the 320 dp screen (its words measured in real fonts): Play/Stop shows
        // whole, inside the window.
        int[] at = new int[2];
        editor.playStopButton.getLocationInWindow(at);
        assertTrue(at[0] + editor.playStopButton.getWidth() <= main.get().getWindow().getDecorView().getWidth());
        // The button is wider than its icon, so its label shows too.
        assertTrue(editor.playStopButton.getWidth() > editor.playStopButton.getDrawable().getIntrinsicWidth());

        editor.playStopButton.performClick();
        AppStarter.idleUntil(() -> dj.getRhythmState() == DJ.RhythmState.PLAYING, 5_000, "playing");
        // While playing, adding elements and the element views are disabled.
        assertFalse(editor.addBarButton.isEnabled());
        assertFalse(viewOf(first).isEnabled());
        for (Bar bar : new Bar[] {first, second}) {
            // Each bar in turn becomes the selected element as it plays, and it is drawn in the
            // selection colour.
            AppStarter.idleUntil(() -> organizer.getSelectedElement() == bar, 5_000, "its bar marked");
            assertEquals(selectionColor(), backgroundOf(bar));
        }

        editor.playStopButton.performClick();
        AppStarter.idleUntil(() -> dj.getRhythmState() == DJ.RhythmState.INITIAL, 5_000, "stopped");
        // On stop, the selection returns to the root loop, editing is enabled again, and the last
        // bar loses its colour.
        assertSame(root(), organizer.getSelectedElement());
        assertTrue(editor.addBarButton.isEnabled());
        assertTrue(viewOf(first).isEnabled());
        assertFalse(selectionColor() == backgroundOf(second));
    }

    @Test
    public void newAsksToSaveUnsavedChanges() {
        // Storage is granted first, so saving does not stop to ask for permission.
        Screens.grantStorage();
        editor.addBarButton.performClick();
        // The bar just added is an unsaved change, so New asks first.
        editor.newButton.performClick();
        Dialog ask = Screens.latestDialog();
        assertEquals(AppStarter.app().getString(R.string.dialog_title_save_changes), Screens.shownTitle(ask));
        assertEquals(AppStarter.app().getString(R.string.dialog_message_confirm_save_changes),
                ((TextView) ask.findViewById(R.id.dialog_text_view_message)).getText().toString());
        // Neutral cancels: the rhythm keeps its one bar.
        ask.findViewById(R.id.dialog_button_neutral).performClick();
        assertEquals(1, root().getChildsCount());

        // Yes: saved first, then the new rhythm.
        editor.newButton.performClick();
        Screens.latestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The file dialog adds the .rhythm extension to the chosen name. Saving finishes before
        // the new, empty rhythm replaces it.
        Screens.chooseFile("kept");
        AppStarter.idleUntil(() -> root().getChildsCount() == 0, 5_000, "saved, then new");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "kept.rhythm").length() > 0);

        // No: new at once.
        editor.addLoopButton.performClick();
        editor.newButton.performClick();
        Screens.latestDialog().findViewById(R.id.dialog_button_negative).performClick();
        // No discards the changes at once, without saving.
        assertEquals(0, root().getChildsCount());
        assertEquals(AppStarter.app().getString(R.string.nameless_rhythm_title) + "*",
                editor.fileNameView.getText().toString());

        // Nothing changed since: New runs without asking.
        Dialog before = Screens.latestDialog();
        editor.newButton.performClick();
        // The same latest dialog means none was shown.
        assertSame(before, Screens.latestDialog());

        editor.settingsButton.performClick();
        // The settings button moves to the Settings screen.
        AppStarter.idleUntil(() -> AppStarter.screen(main.get()) instanceof SettingsFragment, 5_000, "Settings");
    }

    @Test
    public void savesSavesAsAndOpensRhythmFiles() throws Exception {
        // Builds a loop inside the root holding one bar, then gives the loop 3 playings and the
        // bar 120.5 bpm with no accent.
        editor.addLoopButton.performClick();
        Loop loop = (Loop) root().get(0);
        tap(loop);
        editor.addBarButton.performClick();
        ((EditText) viewOf(loop).findViewById(R.id.edit_text_playings_count)).setText("3");
        Bar bar = (Bar) loop.get(0);
        viewOf(bar).findViewById(R.id.button_increase_tempo).performClick();
        ((CheckBox) viewOf(bar).findViewById(R.id.check_box_accent)).setChecked(false);

        // Saving waits for the storage permission: refused, then granted.
        editor.saveButton.performClick();
        // Refusing storage shows a denial toast and saves nothing.
        Screens.answerPermissionRequest(main.get(), false);
        assertEquals(AppStarter.app().getString(R.string.permission_denied),
                ShadowToast.getTextOfLatestToast());
        editor.saveButton.performClick();
        Screens.answerPermissionRequest(main.get(), true);
        Screens.chooseFile("groove");
        File file = new File(Environment.getExternalStorageDirectory(), "groove.rhythm");
        // The rhythm format: version, initials, then the root loop holding the loop and its bar.
        AppStarter.idleUntil(() -> "groove.rhythm".equals(editor.fileNameView.getText().toString()), 5_000, "saved");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The file opens with the version as a modified-UTF string.
            assertEquals("1.0.0.0", in.readUTF());
            // Skips 21 bytes of leading fields without checking them.
            in.skipBytes(4 + 8 + 4 + 4 + 1);
            assertEquals("LOOP", in.readUTF());
            // Skips the root's 4 + 1 bytes, in the same place as the inner loop's count and
            // infinite flag, to reach its child count.
            in.skipBytes(4 + 1);
            assertEquals(1, in.readInt());
            assertEquals("LOOP", in.readUTF());
            // 3 playings, not infinite yet at this save, one child.
            assertEquals(3, in.readInt());
            assertFalse(in.readBoolean());
            assertEquals(1, in.readInt());
            assertEquals("BAR", in.readUTF());
            // 30720 + 128 equals 120.5 × 256, matching the bar's tempo.
            assertEquals(30720 + 128, in.readLong());
            // The 4/4 signature, then the accent, now off.
            assertEquals(4, in.readInt());
            assertEquals(4, in.readInt());
            assertFalse(in.readBoolean());
            // Nothing follows the bar: the file ends here.
            assertEquals(-1, in.read());
        }

        // Save again writes the same file without asking; Save as asks for a name.
        ((CheckBox) viewOf(loop).findViewById(R.id.check_box_infinite_loop)).setChecked(true);
        editor.saveButton.performClick();
        AppStarter.idleUntil(() -> !editor.saveButton.isEnabled(), 5_000, "saved again");
        // Save wrote to the same file without showing a file list.
        assertEquals(null, Screens.latestDialog().findViewById(R.id.file_dialog_list_view_files));
        editor.saveAsButton.performClick();
        Screens.chooseFile("copy");
        AppStarter.idleUntil(() -> "copy.rhythm".equals(editor.fileNameView.getText().toString()), 5_000, "saved as");

        // The rhythm was just saved as "copy", so New clears it without asking.
        editor.newButton.performClick();
        assertEquals(0, root().getChildsCount());
        editor.openButton.performClick();
        Dialog open = Screens.latestDialog();
        ListView list = open.findViewById(R.id.file_dialog_list_view_files);
        // Picks "groove.rhythm" from the dialog's list, then confirms.
        list.performItemClick(null, Screens.positionOf(list, "groove.rhythm"), 0);
        open.findViewById(R.id.file_dialog_button_open_save).performClick();
        AppStarter.idleUntil(() -> "groove.rhythm".equals(editor.fileNameView.getText().toString()), 5_000, "opened");
        Loop opened = (Loop) root().get(0);
        assertEquals(3, opened.getPlayingsCount());
        // Infinite, as written by the second save to "groove".
        assertTrue(opened.isInfinite());
        Bar openedBar = (Bar) opened.get(0);
        assertEquals(120.5f, openedBar.getTempo(), 0f);
        assertFalse(openedBar.isAccented());
        // An opened file counts as unchanged.
        assertFalse(AppStarter.app().getPrimaryController().isChanged());
    }

    @Test
    public void restoresEditedRhythmAfterRestart() {
        editor.addLoopButton.performClick();
        Loop loop = (Loop) root().get(0);
        tap(loop);
        editor.addBarButton.performClick();
        ((CheckBox) viewOf(loop).findViewById(R.id.check_box_infinite_loop)).setChecked(true);
        // The activity is fully torn down before the app is created again.
        main.pause().stop().destroy();

        // A new process: the app is created again over the files the last one left.
        App app = AppStarter.app();
        // Calling onCreate again rebuilds the organizer from the files the earlier run left.
        app.onCreate();
        RhythmOrganizer restored = app.getRhythmOrganizer();
        List<Loop> loops = new ArrayList<>();
        // The list holds the root loop and then the nested loop, so index 1 is the inner one.
        restored.fillLoopsList(loops);
        assertEquals(2, loops.size());
        assertTrue(loops.get(1).isInfinite());
        assertTrue(loops.get(1).get(0) instanceof Bar);
    }

    @Test
    public void refusesEmptyNameAndFileThatIsNotRhythm() throws Exception {
        Screens.grantStorage();
        File notRhythm = new File(Environment.getExternalStorageDirectory(), "notes.rhythm");
        // A file with the rhythm extension but plain text content.
        Files.write(notRhythm.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        editor.addBarButton.performClick();
        // Clears the change mark, so Save as and Open go straight to the file dialog.
        AppStarter.app().getPrimaryController().markSaved();

        editor.saveAsButton.performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        Screens.chooseFile("");
        assertEquals(AppStarter.app().getString(R.string.file_dialog_error_message_missing_file_name),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.latestDialog().isShowing());
        Screens.latestDialog().findViewById(R.id.file_dialog_button_cancel).performClick();

        editor.openButton.performClick();
        Screens.chooseFile("notes.rhythm");
        // Waits for the failure toast that opening the text file should produce.
        AppStarter.idleUntil(() -> AppStarter.app().getString(R.string.message_failed_to_open_rhythm)
                .equals(ShadowToast.getTextOfLatestToast()), 5_000, "refusal");
        assertEquals(0, root().getChildsCount());
        // After the refusal, Open stays enabled.
        assertTrue(editor.openButton.isEnabled());
    }

    @Test
    public void keepsEachElementsSettingsWhenTheScreenIsRecreated() {
        editor.addLoopButton.performClick();
        editor.addBarButton.performClick();
        Loop loop = (Loop) root().get(0);
        Bar bar = (Bar) root().get(1);
        tap(loop);
        editor.addBarButton.performClick();
        Bar inner = (Bar) loop.get(0);
        ((EditText) viewOf(loop).findViewById(R.id.edit_text_playings_count)).setText("3");
        ((CheckBox) viewOf(loop).findViewById(R.id.check_box_infinite_loop)).setChecked(true);
        ((CheckBox) viewOf(inner).findViewById(R.id.check_box_accent)).setChecked(false);
        ((Spinner) viewOf(inner).findViewById(R.id.spinner_time_signature_numerator)).setSelection(2);
        AppStarter.idle(50);
        // Marked saved, so the check at the end shows that rebuilding views marks no change.
        AppStarter.app().getPrimaryController().markSaved();

        // A turn of the phone: the views are built again from the rhythm, none takes another's state.
        main.recreate();
        // Gives the recreated activity time to rebuild the editor.
        AppStarter.idle(200);
        editor = (EditorFragment) AppStarter.screen(main.get());
        Loop root = root();
        assertFalse(root.isInfinite());
        // The root keeps its own defaults: not infinite, 999 playings.
        assertEquals(999, root.getPlayingsCount());
        assertTrue(bar.isAccented());
        assertEquals(4, bar.getTimeSignatureNumerator());
        // The outer bar keeps 4 beats while the inner bar keeps the 3 set before.
        assertEquals(3, inner.getTimeSignatureNumerator());
        assertFalse(AppStarter.app().getPrimaryController().isChanged());
    }

    private static int selectionColor() {
        return AppStarter.app().getResources().getColor(R.color.color_selection);
    }

    private int backgroundOf(Element element) {
        // Assumes the element's background is a plain colour drawable.
        return ((ColorDrawable) viewOf(element).getBackground()).getColor();
    }

    /**
     * Down and up at the same instant, at (10, 10) in the view. The tap dialog measures the gap
     * between taps from the idles its caller runs in between.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Down at the centre, a move to toX, then up there, all along the view's vertical middle with
     * a single timestamp.
     */
    private static void drag(View view, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
