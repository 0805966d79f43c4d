/*
 * Shows the in-app documentation as one scrolling page with an index of buttons that smooth-scroll
 * to their sections. onCreateView inflates one of two layouts, binds every view into fields, picks
 * the diagram drawables by the default locale's language and by whether the background is black,
 * wires the index buttons, and shows or hides the log section from the app settings. Each onResume
 * posts a pass that walks the whole view tree with one reused Justificator to justify the
 * TextViewJ texts. It then reports setup finished to the app's screener.
 */
package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callania.metronomewifi.utils.BackgroundResolver;
import com.callania.metronomewifi.utils.ViewGroupUtils;
import com.callania.metronomewifi.widget.TextViewJ;

import java.util.Locale;

/**
 * Fragment to show application documentation.
 */
public class AboutFragment extends Fragment {

    /**
     * All view fields stay null until bindViews runs in onCreateView, and every other method
     * dereferences them without checks.
     */
    private ScrollView mScrollView;
    private Button mMetronomeButton;
    private Button mEditorButton;
    private Button mNetworkButton;
    private Button mAdjustButton;
    private Button mSettingsButton;
    private Button mDonationsButton;
    private Button mLogButton;
    private TextView mMetronomeHeader;
    private TextView mEditorHeader;
    private TextView mNetworkHeader;
    private TextView mAdjustHeader;
    private TextView mSettingsHeader;
    private TextView mDonationsHeader;
    private ImageView mSelectedLoopImage;
    private ImageView mUnselectedLoopImage;
    private ImageView mLoopWithBarImage;
    private ImageView mLoopWithBarAndAnotherImage;
    private ImageView mNestedLoopsImage;
    private ImageView mTimeDiffImage;
    private ImageView mTimeDiffRuImage;
    private View mLogContainer;

    /**
     * Shared between scrollTo and m_scrollRunnable. A second tap before the posted runnable runs
     * replaces the target, so both queued runs scroll to the latest one.
     */
    private View mScrollTarget;

    /**
     * One runnable is reused for every scroll. It runs later on the UI thread and uses the
     * target's top offset within its parent as the scroll y.
     */
    private final Runnable m_scrollRunnable = new Runnable() {

        @Override
        public void run() {
            mScrollView.smoothScrollTo(0, mScrollTarget.getTop());
        }
    };

    /**
     * One instance serves every justify pass; justify resets its mode and counter before each
     * walk.
     */
    private final Justificator m_justificator = new Justificator();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run first, because setupLocaleImages, setButtonListeners and
        // updateLogVisibility all use the bound fields.
        Activity context = getActivity();
        int resId = BackgroundResolver.getResource(context, R.layout.fragment_about, R.layout.fragment_about_bb);
        View view = inflater.inflate(resId, container, false);
        bindViews(view);
        setupLocaleImages(context);
        setButtonListeners();
        updateLogVisibility();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Justification is posted to the scroll view's queue, so it runs on the UI thread after
        // onResume returns rather than inside it.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                justify(mScrollView, Justificator.Mode.ALL);
            }
        });
        // Runs on each resume, not only the first, so the screener is told every time the page
        // comes back.
        finishSetup();
    }

    /**
     * The four image setters differ only in drawable suffix; setupLocaleImages calls exactly one
     * of them per created view.
     */
    private void setLoopImages() {
        mSelectedLoopImage.setImageResource(R.drawable.pic_selected_loop);
        mUnselectedLoopImage.setImageResource(R.drawable.pic_unselected_loop);
        mLoopWithBarImage.setImageResource(R.drawable.pic_loop_with_bar);
        mLoopWithBarAndAnotherImage.setImageResource(R.drawable.pic_loop_with_bar_and_another_loop);
        mNestedLoopsImage.setImageResource(R.drawable.pic_nested_loops);
    }

    private void setBlackLoopImages() {
        mSelectedLoopImage.setImageResource(R.drawable.pic_selected_loop_bb);
        mUnselectedLoopImage.setImageResource(R.drawable.pic_unselected_loop_bb);
        mLoopWithBarImage.setImageResource(R.drawable.pic_loop_with_bar_bb);
        mLoopWithBarAndAnotherImage.setImageResource(R.drawable.pic_loop_with_bar_and_another_loop_bb);
        mNestedLoopsImage.setImageResource(R.drawable.pic_nested_loops_bb);
    }

    private void setRuLoopImages() {
        mSelectedLoopImage.setImageResource(R.drawable.pic_selected_loop_ru);
        mUnselectedLoopImage.setImageResource(R.drawable.pic_unselected_loop_ru);
        mLoopWithBarImage.setImageResource(R.drawable.pic_loop_with_bar_ru);
        mLoopWithBarAndAnotherImage.setImageResource(R.drawable.pic_loop_with_bar_and_another_loop_ru);
        mNestedLoopsImage.setImageResource(R.drawable.pic_nested_loops_ru);
    }

    private void setRuBlackLoopImages() {
        mSelectedLoopImage.setImageResource(R.drawable.pic_selected_loop_ru_bb);
        mUnselectedLoopImage.setImageResource(R.drawable.pic_unselected_loop_ru_bb);
        mLoopWithBarImage.setImageResource(R.drawable.pic_loop_with_bar_ru_bb);
        mLoopWithBarAndAnotherImage.setImageResource(R.drawable.pic_loop_with_bar_and_another_loop_ru_bb);
        mNestedLoopsImage.setImageResource(R.drawable.pic_nested_loops_ru_bb);
    }

    /**
     * The button and the container share one visibility value, so the index never offers a jump to
     * a hidden section. GONE also removes both from layout. Nothing changes if the fragment has no
     * activity.
     */
    private void updateLogVisibility() {
        Activity context = getActivity();
        if (context != null) {
            App application = App.getInstance(context);
            boolean visible = application.getAppSettings().isShowLog();
            int visibility = visible ? View.VISIBLE : View.GONE;
            mLogButton.setVisibility(visibility);
            mLogContainer.setVisibility(visibility);
        }
    }

    /**
     * Each index button scrolls to its section header; the log button targets the whole log
     * container instead of a header.
     */
    private void setButtonListeners() {
        mMetronomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mMetronomeHeader);
            }
        });
        mEditorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mEditorHeader);
            }
        });
        mNetworkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mNetworkHeader);
            }
        });
        mAdjustButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mAdjustHeader);
            }
        });
        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mSettingsHeader);
            }
        });
        mDonationsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mDonationsHeader);
            }
        });
        mLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollTo(mLogContainer);
            }
        });
    }

    private void bindViews(View view) {
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view_about);
        mMetronomeButton = (Button) view.findViewById(R.id.button_about_metronome);
        mEditorButton = (Button) view.findViewById(R.id.button_about_editor);
        mNetworkButton = (Button) view.findViewById(R.id.button_about_network);
        mAdjustButton = (Button) view.findViewById(R.id.button_about_adjust);
        mSettingsButton = (Button) view.findViewById(R.id.button_about_settings);
        mDonationsButton = (Button) view.findViewById(R.id.button_about_donations);
        mLogButton = (Button) view.findViewById(R.id.button_about_log);
        mMetronomeHeader = (TextView) view.findViewById(R.id.text_view_header_about_metronome);
        mEditorHeader = (TextView) view.findViewById(R.id.text_view_header_about_editor);
        mNetworkHeader = (TextView) view.findViewById(R.id.text_view_header_about_network);
        mAdjustHeader = (TextView) view.findViewById(R.id.text_view_header_about_adjust);
        mSettingsHeader = (TextView) view.findViewById(R.id.text_view_header_about_settings);
        mDonationsHeader = (TextView) view.findViewById(R.id.text_view_header_about_donations);
        mSelectedLoopImage = (ImageView) view.findViewById(R.id.image_view_selected_loop);
        mUnselectedLoopImage = (ImageView) view.findViewById(R.id.image_view_unselected_loop);
        mLoopWithBarImage = (ImageView) view.findViewById(R.id.image_view_loop_with_bar);
        mLoopWithBarAndAnotherImage = (ImageView) view.findViewById(R.id.image_view_loop_with_bar_and_another_loop);
        mNestedLoopsImage = (ImageView) view.findViewById(R.id.image_view_nested_loops);
        mTimeDiffImage = (ImageView) view.findViewById(R.id.image_view_time_diff);
        mTimeDiffRuImage = (ImageView) view.findViewById(R.id.image_view_time_diff_ru);
        mLogContainer = view.findViewById(R.id.container_log);
    }

    /**
     * Only records the target and queues the runnable; the scroll itself happens when the runnable
     * runs.
     */
    private void scrollTo(View view) {
        mScrollTarget = view;
        mScrollView.post(m_scrollRunnable);
    }

    /**
     * The language is read once when the view is created, so a later locale change shows only
     * after the view is rebuilt. For example, "ru" with a black background gives
     * setRuBlackLoopImages, while any other language such as "en" on a light background gives
     * setLoopImages.
     */
    private void setupLocaleImages(Activity context) {
        String language = Locale.getDefault().getLanguage();
        boolean russian = language.equals("ru");
        boolean backgroundBlack = BackgroundResolver.isBlackBackground(context);
        if (russian) {
            if (backgroundBlack) {
                setRuBlackLoopImages();
            } else {
                setRuLoopImages();
            }
        } else {
            if (backgroundBlack) {
                setBlackLoopImages();
            } else {
                setLoopImages();
            }
        }
        setRussianTimeDiff(russian);
    }

    /**
     * Exactly one of the two time-diff images is visible at a time.
     */
    private void setRussianTimeDiff(boolean russian) {
        mTimeDiffImage.setVisibility(russian ? View.GONE : View.VISIBLE);
        mTimeDiffRuImage.setVisibility(russian ? View.VISIBLE : View.GONE);
    }

    private void finishSetup() {
        Activity context = getActivity();
        if (context != null) {
            App.getInstance(context).getScreener().setupFinished();
        }
    }

    /**
     * Resetting through setMode makes each walk number the TextViewJ views from 0 again.
     */
    private void justify(ViewGroup root, Justificator.Mode mode) {
        m_justificator.setMode(mode);
        ViewGroupUtils.processWithChildren(root, m_justificator);
    }

    /**
     * Visitor handed to ViewGroupUtils.processWithChildren. It counts only TextViewJ views, in the
     * order they are visited. TOP justifies indexes 0 to 6, BOTTOM justifies index 7 onward, and
     * ALL justifies every one. With ten TextViewJ views, TOP touches the first seven and BOTTOM
     * the last three.
     */
    private static class Justificator implements ViewGroupUtils.ActionKeeper {

        public enum Mode {
            TOP, BOTTOM, ALL
        }

        private Mode mode;
        /**
         * Counts TextViewJ instances only; other views never advance it.
         */
        private int viewIndex;

        public Justificator() {
            mode = Mode.ALL;
            viewIndex = 0;
        }

        /**
         * Resetting the counter here is what lets one instance be reused for several walks.
         */
        public void setMode(Mode mode) {
            this.mode = mode;
            viewIndex = 0;
        }

        @Override
        public void process(View view) {
            if (view instanceof TextViewJ) {
                TextViewJ textViewJ = (TextViewJ) view;
                switch (mode) {
                    case TOP:
                        if (viewIndex < 7) {
                            textViewJ.justifyAllLinesExceptLast();
                        }
                        break;
                    case BOTTOM:
                        if (viewIndex >= 7) {
                            textViewJ.justifyAllLinesExceptLast();
                        }
                        break;
                    case ALL:
                        textViewJ.justifyAllLinesExceptLast();
                        break;
                }
                // Advances for every TextViewJ whatever the mode, so the index is always its
                // position among all TextViewJ views, not among the justified ones.
                ++viewIndex;
            }
        }
    }
}
