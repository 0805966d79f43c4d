package com.callania.metronomewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

    private ActivityController<MainActivity> main;
    private EditorFragment editor;
    private RhythmOrganizer organizer;

    @Before
    public void openEditor() {
        main = AppStarter.startMain();
        editor = Screens.open(main, 1, EditorFragment.class);
        organizer = AppStarter.app().getRhythmOrganizer();
    }

    private Loop root() {
        return (Loop) organizer.getElement(((Integer) editor.rhythmRoot.getChildAt(0).getTag()));
    }

    private View viewOf(Element element) {
        return editor.rhythmRoot.findViewWithTag(element.getId());
    }

    private void tap(Element element) {
        viewOf(element).performClick();
    }

    @Test
    public void buildsRhythmWithLoopsAndBars() {
        Loop root = root();
        editor.addLoopButton.performClick();
        editor.addBarButton.performClick();
        Loop loop = (Loop) root.get(0);
        Bar bar = (Bar) root.get(1);
        tap(loop);
        editor.addBarButton.performClick();
        assertTrue(loop.get(0) instanceof Bar);

        tap(bar);
        assertSame(bar, organizer.getSelectedElement());
        assertFalse(editor.downButton.isEnabled());
        editor.upButton.performClick();
        assertEquals(0, root.indexOf(bar));
        ViewGroup rootView = (ViewGroup) viewOf(root);
        assertSame(viewOf(bar), rootView.getChildAt(1));
        editor.downButton.performClick();
        assertEquals(1, root.indexOf(bar));
        assertSame(viewOf(bar), rootView.getChildAt(2));

        editor.deleteButton.performClick();
        assertEquals(1, root.getChildsCount());
        assertEquals(null, viewOf(bar));
        assertFalse(editor.deleteButton.isEnabled());

        tap(loop);
        tap(loop);
        assertEquals(null, organizer.getSelectedElement());
        assertFalse(editor.addBarButton.isEnabled());
        assertTrue(editor.fileNameView.getText().toString().endsWith("*"));
    }

    @Test
    public void setsLoopCountOrInfinite() {
        editor.addLoopButton.performClick();
        Loop loop = (Loop) root().get(0);
        View view = viewOf(loop);
        EditText count = view.findViewById(R.id.edit_text_playings_count);
        count.setText("12");
        assertEquals(12, loop.getPlayingsCount());
        TextView times = view.findViewById(R.id.text_view_title_time_or_times);
        assertEquals(AppStarter.app().getString(R.string.title_loop_part_times), times.getText().toString());

        ((CheckBox) view.findViewById(R.id.check_box_infinite_loop)).setChecked(true);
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
        assertEquals("120", tempo.getText().toString());

        view.findViewById(R.id.button_increase_tempo).performClick();
        assertEquals(120.5f, bar.getTempo(), 0f);
        view.findViewById(R.id.button_decrease_tempo).performClick();
        view.findViewById(R.id.button_decrease_tempo).performClick();
        assertEquals("119,5".replace(',', '.'), tempo.getText().toString());

        SeekBar seekBar = view.findViewById(R.id.seek_bar_tempo);
        AppStarter.idle(50);
        drag(seekBar, seekBar.getWidth() - seekBar.getPaddingRight() + 10);
        assertEquals(RhythmOrganizer.maxTempo, bar.getTempo(8), 0f);
        assertEquals("208", tempo.getText().toString());

        view.findViewById(R.id.image_button_tap_tempo).performClick();
        android.app.Dialog tapDialog = Screens.latestDialog();
        View field = tapDialog.findViewById(R.id.dialog_tap_field);
        for (int i = 0; i < 4; i++) {
            touch(field);
            AppStarter.idle(500);
        }
        // Taps half a second apart of the looper's clock; other threads may move that clock a
        // little further, so the tempo is near 120 and exactly what the dialog shows.
        String shown = ((TextView) tapDialog.findViewById(R.id.dialog_text_view_tempo)).getText().toString();
        tapDialog.findViewById(R.id.dialog_button_positive).performClick();
        assertEquals(120f, bar.getTempo(), 10f);
        assertEquals(shown, tempo.getText().toString());

        ((Spinner) view.findViewById(R.id.spinner_time_signature_numerator)).setSelection(2);
        ((Spinner) view.findViewById(R.id.spinner_time_signature_denominator)).setSelection(2);
        AppStarter.idle(100);
        assertEquals(3, bar.getTimeSignatureNumerator());
        assertEquals(8, bar.getTimeSignatureDenominator());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_additional_tempo).getVisibility());

        ((CheckBox) view.findViewById(R.id.check_box_accent)).setChecked(false);
        assertFalse(bar.isAccented());
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void drag(View view, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
