package com.callania.metronomewifi.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.callania.metronomewifi.R;
import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Expandable;
import com.callania.metronomewifi.editor.model.Initials;
import com.callania.metronomewifi.editor.model.Loop;
import com.callania.metronomewifi.editor.model.Rhythm;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.play.Markable;
import com.callania.metronomewifi.play.Marker;
import com.callania.metronomewifi.play.Recorder;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.utils.DialogUtils;
import com.callania.metronomewifi.utils.FloatUtils;
import com.callania.metronomewifi.utils.OnImeActionClearingListener;
import com.callania.metronomewifi.utils.SpinnerAdapter;
import com.evnoza.arnold.framework.utils.Pool;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.PoolProvider;
import unnamed.TapTempoCalculator;

/**
 * Позволяет строить полилитм и воспроизводить его.
 */
public class RhythmOrganizer implements Markable
{
    /**
     * Минимально допустимый темп, уд./мин.
     */
    public static final int minTempo = computeMinTempo();

    /**
     * Максимально допустимый темп, уд./мин.
     */
    public static final int maxTempo = computeMaxTempo();

    /**
     * Последние цифры числительных, с которыми употребляется заголовок
     * {@code title_loop_part_time}.
     */
    private static final int[] singularTailValues = new int[]{
            1,
            5, 6, 7, 8, 9
    };

    /**
     * Числа второго десятка, с которыми употребляется заголовок
     * {@code title_loop_part_time}.
     */
    private static final int[] teenValues = new int[]{
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };

    /**
     * Контекст.
     */
    private final Context context;

    /**
     * Средство создания {@link View}.
     */
    private final LayoutInflater layoutInflater;

    /**
     * Журнал.
     */
    private final ILogger logger;

    /**
     * Хранитель активности.
     */
    private final ActivityHolder activityHolder;

    /**
     * Хранитель реализации {@link TickProvider}.
     */
    private final TickProviderHolder tickProviderHolder;

    /**
     * Корневой слой.
     */
    private LinearLayout rootLayout;

    /**
     * Режим работы.
     */
    private OrganizerMode mode;

    /**
     * Отображаемый полилитм.
     */
    private Rhythm rhythm;

    /**
     * Выбранный, в данный момент, элемент.
     */
    private Element selectedElement;

    /**
     * Ранее выбранный элемент.
     */
    private Element savedElement;

    /**
     * Слушатель внесения изменений.
     */
    private OnChangeListener onChangeListener;

    /**
     * Слушатель автоматического выделения элементов при воспроизведении.
     */
    private AutoMarkListener autoMarkListener;

    /**
     * Вывод сообщения.
     */
    private Messager messager;

    /**
     * Признак использования ресурсов оформления с суффиксом {@code _bb}.
     */
    private boolean bbTheme;

    /**
     * Признак усиленной громкости.
     */
    private boolean boostedVolume;

    /**
     * Цвет выделения.
     */
    private int selectionColor;

    /**
     * Цвет такта.
     */
    private int barColor;

    /**
     * Цвет сбойки чётного уровня.
     */
    private int loopColorEven;

    /**
     * Цвет сбойки нечётного уровня.
     */
    private int loopColorOdd;

    /**
     * Разделитель дробной части числа.
     */
    private String decimalSeparator;

    /**
     * Значения числителей размера.
     */
    private String[] numeratorValues;

    /**
     * Значения знаменателей размера.
     */
    private String[] denominatorValues;

    /**
     * {@link View.OnClickListener} для {@code LinearLayout}, представляющих
     * такт или сбойку.
     */
    private View.OnClickListener elementClickListener =
            new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    // Clicks change the selection only in EDIT mode. During PLAY, the selection is
                    // driven by mark().
                    if (mode == OrganizerMode.EDIT) {
                        Element element = findElementByView(view);

                        if (element != null) {

                            // Clicking the already selected element clears the selection.
                            if (element.equals(selectedElement)) {
                                logger.log("RhythmOrganizer: skip selection");
                                selectElement(null);
                            }

                            else {
                                logger.log("RhythmOrganizer: set selected element:\n"
                                        + element);
                                selectElement(element);
                            }

                            notifySelectionChanged();
                        }
                    }
                }


            };

    /**
     * Создаёт организатор с новым полилитмом по умолчанию.
     * 
     * @param context
     *            контекст.
     * @param logger
     *            записыватель сообщений журнала.
     */
    public RhythmOrganizer(final Context context,
            final ILogger logger)
    {
        // The views are not drawn until setRhythmRoot supplies a layout. selectRootLoop sets the
        // initial EDIT mode.
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.logger = logger;
        activityHolder = new ActivityHolder();
        tickProviderHolder = new TickProviderHolder();
        rootLayout = null;
        Initials initials = new Initials();
        Loop rootLoop = PoolProvider.getLoopPool(context).newObject();
        rootLoop.init(initials);
        rhythm = new Rhythm(initials, rootLoop);
        onChangeListener = null;
        autoMarkListener = null;
        selectRootLoop();
        boostedVolume = false;
    }

    /**
     * Включает режим воспроизведения.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param marker
     *            интерфейс, хранящий информацию о выделяемом при
     *            воспроизведении элементе.
     */
    public void setPlayMode(final Marker marker)
    {
        // The auto-mark listener is told before the marker is attached. The edit selection is
        // saved first, so skipPlayMode can restore it after marking has moved the highlight.
        mode = OrganizerMode.PLAY;
        notifyAutoMarkStarted();
        rememberSelectedElement();
        marker.setMarkable(this);
    }

    /**
     * Включает режим редактирования.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param marker
     *            интерфейс, хранящий информацию о выделяемом при
     *            воспроизведении элементе.
     */
    public void skipPlayMode(final Marker marker)
    {
        // The marker is detached before the selection is restored, so a late mark() cannot
        // overwrite the restored selection. mark() also ignores calls once mode is EDIT.
        mode = OrganizerMode.EDIT;
        marker.setMarkable(null);
        restoreSelectedElement();
        notifyAutoMarkFinished();
    }

    /**
     * Определяет {@link LinearLayout}, представляющий корень отображаемого
     * полилитма, и перерисовывает полилитм в нём. Метод не создаёт
     * {@code root}, а лишь определяет его.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param root
     *            {@link LinearLayout}, представляющий корень полилитма.
     * @param bbTheme
     *            признак использования ресурсов оформления с суффиксом
     *            {@code _bb}.
     */
    public void setRhythmRoot(final LinearLayout root,
            final boolean bbTheme)
    {
        logger.log("RhythmOrganizer: set rhythm root:\n" + root);
        this.rootLayout = root;
        this.bbTheme = bbTheme;
        final Resources resources =
                context.getResources();
        // Colors, spinner values and the separator are resolved before redraw(), because building
        // the views reads them.
        this.selectionColor =
                resources.getColor(R.color.color_selection);
        this.barColor = bbTheme
                ? resources.getColor(R.color.color_bar_bb)
                : resources.getColor(R.color.color_bar);
        this.loopColorEven = bbTheme
                ? resources.getColor(R.color.color_loop_1_bb)
                : resources.getColor(R.color.color_loop_1);
        this.loopColorOdd = bbTheme
                ? resources.getColor(R.color.color_loop_2_bb)
                : resources.getColor(R.color.color_loop_2);
        this.numeratorValues =
                resources.getStringArray(
                        R.array.time_signature_numerator_values);
        this.denominatorValues =
                resources.getStringArray(
                        R.array.time_signature_denominator_values);
        this.decimalSeparator = computeDecimalSeparator();
        redraw();
    }

    /**
     * Убирает корневой {@link LinearLayout}, представляющий отображаемый
     * полилитм, если он совпадает с заданным.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param root
     *            {@link LinearLayout}, убираемый из корня полилитма.
     */
    public void skipRhythmRoot(final LinearLayout root)
    {
        logger.log("RhythmOrganizer: skip rhythm root:\n" + root);

        // The field is cleared only when the same instance is passed. A late call for an old
        // layout then cannot remove a newer one.
        if (this.rootLayout == root) {
            this.rootLayout = null;
        }
    }

    /**
     * Отображает номер текущего воспроизведения сбойки с заданным
     * идентификатором. При значении {@code -1} возвращает обычный заголовок.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param loopId
     *            идентификатор сбойки.
     * @param playingNumber
     *            номер воспроизведения или {@code -1}.
     */
    public void setPlayingNumber(final int loopId,
            final int playingNumber)
    {

        if (rootLayout != null) {
            // A loop's view is found by its id tag. With no layout, or no view for that id,
            // nothing changes.
            View view = rootLayout.findViewWithTag(loopId);

            if (view != null) {
                TextView textViewTitlePlay =
                        (TextView) view.findViewById(R.id.text_view_title_play);
                TextView textViewPlayingNumber =
                        (TextView) view.findViewById(R.id.text_view_playing_number);
                TextView textViewTitleTimeOrTimes =
                        (TextView) view.findViewById(R.id.text_view_title_time_or_times);

                // -1 restores the normal title. Any other value replaces it with "N/", which hides
                // both title parts.
                if (playingNumber != -1) {
                    textViewTitlePlay.setVisibility(View.GONE);
                    textViewPlayingNumber.setText(playingNumber + "/");
                    textViewTitleTimeOrTimes.setVisibility(View.GONE);
                }

                else {
                    textViewTitlePlay.setVisibility(View.VISIBLE);
                    textViewPlayingNumber.setText("");
                    textViewTitleTimeOrTimes.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Регистрирует слушателя изменения полилитма.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param onChangeListener
     *            слушатель внесения изменений.
     */
    public void setOnChangeListener(final OnChangeListener onChangeListener)
    {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Закрепляет за заданным хранителем реализацию {@link TickProvider},
     * который может применяться во время выполнения
     * {@link TapTempoCalculator}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param tickProvider
     *            провайдер тиков.
     */
    public void setTickProvider(final TickProvider tickProvider)
    {
        this.tickProviderHolder.tickProvider = tickProvider;
    }

    /**
     * Закрепляет за заданным хранителем реализацию {@link Activity}, которая
     * может потребоваться во время выполнения {@link TapTempoCalculator}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     *
     * @param activity
     *            активность.
     */
    public void registerActivity(final Activity activity)
    {
        this.activityHolder.activity = activity;
    }

    /**
     * Освобождает реализацию {@link Activity} в заданном хранителе, если она
     * эквивалентна заданной активности.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param activity
     *            активность.
     */
    public void unregisterActivity(final Activity activity)
    {
        // The activity is cleared only if it is the registered one, so a late unregister cannot
        // wipe a newer registration. The skip methods below follow the same rule.
        if (activity == this.activityHolder.activity) {
            this.activityHolder.activity = null;
        }
    }

    /**
     * Освобождает заданный провайдер тиков, если он эквивалентен установленному
     * в заданном хранителе.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param tickProvider
     *            провайдер тиков.
     */
    public void skipTickProvider(final TickProvider tickProvider)
    {
        if (tickProvider == this.tickProviderHolder.tickProvider) {
            this.tickProviderHolder.tickProvider = null;
        }
    }

    /**
     * Освобождает слушателя изменения полилитма, если заданный слушатель
     * эквивалентен зарегистрированному.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     *
     * @param onChangeListener
     *            слушатель внесения изменений.
     */
    public void skipOnChangeListener(final OnChangeListener onChangeListener)
    {
        if (onChangeListener == this.onChangeListener) {
            this.onChangeListener = null;
        }
    }

    /**
     * Регистрирует слушателя автоматического выделения элементов.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param autoMarkListener
     *            слушатель автоматического выделения элементов.
     */
    public void setAutoMarkListener(final AutoMarkListener autoMarkListener)
    {
        this.autoMarkListener = autoMarkListener;
    }

    /**
     * Освобождает слушателя автоматического выделения элементов, если
     * заданный слушатель эквивалентен зарегистрированному.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     *
     * @param autoMarkListener
     *            слушатель автоматического выделения элементов.
     */
    public void skipAutoMarkListener(final AutoMarkListener autoMarkListener)
    {
        if (autoMarkListener == this.autoMarkListener) {
            this.autoMarkListener = null;
        }
    }

    /**
     * Регистрирует интерфейс вывода сообщения.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param messager
     *            вывод сообщения.
     */
    public void setMessager(final Messager messager)
    {
        this.messager = messager;
    }

    /**
     * Освобождает интерфейс вывода сообщения, если заданный интерфейс
     * эквивалентен зарегистрированному.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     *
     * @param messager
     *            вывод сообщения.
     */
    public void skipMessager(final Messager messager)
    {
        if (messager == this.messager) {
            this.messager = null;
        }
    }

    /**
     * Указывает, установлен ли режим воспроизведения.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если установлен режим воспроизведения, иначе
     *         {@code false}.
     */
    public boolean isPlayMode()
    {
        return mode == OrganizerMode.PLAY;
    }

    /**
     * Загружает в организатор полилитм, ассоциируемый с заданным файлом.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param fileName
     *            имя файла, из которого следует загрузить полилитм.
     * @return {@code true}, если полилитм загружен, иначе {@code false}.
     */
    public boolean loadRhythm(final String fileName)
    {
        logger.log("RhythmOrganizer: load rhythm from file " + fileName);
        Rhythm loadRhythm = Filer.loadRhythm(context, fileName);
        return replaceRhythm(loadRhythm);
    }

    /**
     * Сохраняет полилитм, воспроизведение которого ведёт организатор, в заданный
     * файл.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param fileName
     *            имя файла, в который следует сохранить ритм.
     * @return {@code true}, если полилитм сохранён, иначе {@code false}.
     */
    public boolean saveRhythm(final String fileName)
    {
        logger.log("RhythmOrganizer: save rhythm in file " + fileName);
        return Filer.saveRhythm(fileName, rhythm);
    }

    /**
     * Записывает полилитм, воспроизведение которого ведёт организатор, в
     * заданный поток.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param outputStream
     *            выходной поток, в который следует сохранить ритм.
	 * @return {@code true}, если полилитм сохранён, иначе {@code false}.
     */
    public boolean saveRhythm(final OutputStream outputStream)
    {
        logger.log("RhythmOrganizer: save rhythm in ouput stream");
        return Filer.writeRhythm(outputStream, rhythm);
    }

    /**
     * Загружает в организатор полилитм из заданного вводного потока.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param inputStream
     *            вводный поток, из которого следует загрузить полилитм.
     * @return {@code true}, если полилитм загружен, иначе {@code false}.
     */
    public boolean loadRhythm(final InputStream inputStream)
    {
        logger.log("RhythmOrganizer: load rhythm from input stream");
        final Rhythm loadRhythm =
                Filer.readRhythm(context, inputStream);
        return replaceRhythm(loadRhythm);
    }

    /**
     * Указывает, содержит ли воспроизводимый полилитм такты, или же состоит из
     * одних сбоек.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если полилитм содержит хотя бы один такт, иначе
     *         {@code false}.
     */
    public boolean consistsBars()
    {
        Loop rootLoop = rhythm.getRootLoop();
        return rootLoop.containsBars();
    }

    /**
     * Записывает воспроизводимый полилитм на заданную ленту.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param recorder
     *            строитель оцифрованного полилитма из сбоек.
     * @param tape
     *            оцифрованный полилитм из сбоек.
     */
    public void recordRhythm(final Recorder recorder,
            final Tape tape)
    {
        logger.log("RhythmOrganizer: record rhythm");
        Loop rootLoop = rhythm.getRootLoop();
        recorder.record(tape, rootLoop);
    }

    /**
     * Заполняет заданный список всеми сбойками текущего ритма, включая корневую.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param loops
     *            список сбоек, подлежащий заполнению.
     */
    public void fillLoopsList(final List<Loop> loops)
    {
        // The root comes first, then every nested loop in depth-first order, with each loop ahead
        // of the loops inside it.
        Loop rootLoop = rhythm.getRootLoop();
        loops.add(rootLoop);
        collectLoops(loops, rootLoop);
    }

    /**
     * Перерисовывает полилитм.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void invalidate()
    {
        logger.log("RhythmOrganizer: invalidate");
        redraw();
    }

    /**
     * Возвращает такт или сбойку по заданному идентификатору. Если такой
     * элемент не найден, возвращает {@code null}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @param id
     *          идентификатор элемента полилитма.
     * @return такт или сбойка полилитма с требуемым идентификатором либо
     *         {@code null}.
     */
    public Element getElement(final int id)
    {
        return rhythm.getRootLoop().find(id);
    }

    @Override
    public void mark(final int elementId)
    {
        if (mode == OrganizerMode.PLAY) {

            // Marking the element that is already selected is skipped, so the listener hears about
            // each new element only once. An id that is not found gives null and clears the
            // highlight.
            if (selectedElement == null
                    || selectedElement.getId() != elementId) {
                Element element =
                        rhythm.getRootLoop().find(elementId);
                selectElement(element);
                notifyAutoMarkNextBar();
            }
        }
    }

    /**
     * Возвращает выделенный элемент (такт или сбойку).
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return выделенный в данный момент элемент (такт или сбойка) или
     *         {@code null}, если элемент не выделен.
     */
    public Element getSelectedElement()
    {
        return selectedElement;
    }

    /**
     * Указывает, доступна ли операция {@link #addBar()}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если сейчас можно добавить такт, иначе
     *         {@code false}.
     */
    public boolean isAddBarAvailable()
    {
        return selectedElement instanceof Expandable;
    }

    /**
     * Если выделенный элемент расширяемый, расширяет его новым тактом и
     * добавляет отображение такта.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void addBar()
    {
        if (selectedElement instanceof Expandable) {
            logger.log("RhythmOrganizer: add bar");
            Expandable expandable = (Expandable) selectedElement;
            Bar bar = PoolProvider.getBarPool(context).newObject();
            bar.init(rhythm.getInitials());
            expandable.add(bar);
            // The model is changed first. The view is appended to the selected element's layout
            // only if that layout is currently displayed.
            View view = findElementView(selectedElement);

            if (view != null) {
                addBarView(bar, (LinearLayout) view);
            }

            notifyRhythmChanged();
            notifyRhythmStructureChanged();
        }
    }

    /**
     * Указывает, доступна ли операция {@link #addLoop()}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если сейчас можно добавить сбойку, иначе
     *         {@code false}.
     */
    public boolean isAddLoopAvailable()
    {
        // Nesting stops at level 8. addLoop repeats the check in case it is called without this
        // one.
        return selectedElement instanceof Expandable
                && ((Expandable) selectedElement).getLevel() < 8;
    }

    /**
     * Если выделенный элемент расширяемый, расширяет его пустой сбойкой и
     * добавляет отображение сбойки.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void addLoop()
    {
        if (selectedElement instanceof Expandable) {
            logger.log("RhythmOrganizer: add loop");
            Expandable expandable = (Expandable) selectedElement;

            // Loops are not added at level 8 or deeper.
            if (expandable.getLevel() >= 8) {
                return;
            }

            Loop loop = PoolProvider.getLoopPool(context).newObject();
            loop.init(rhythm.getInitials());
            expandable.add(loop);
            View view = findElementView(selectedElement);

            if (view != null) {
                addLoopView(loop, (LinearLayout) view);
            }

            notifyRhythmChanged();
            notifyRhythmStructureChanged();
        }
    }

    /**
     * Указывает, доступна ли операция {@link #delSelectedElement()}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если выбранный элемент может быть удалён, иначе
     *         {@code false}.
     */
    public boolean isDelSelectedElementAvailable()
    {
        // An element without a parent (the root loop) cannot be deleted.
        return selectedElement != null
                && selectedElement.getParent() != null;
    }

    /**
     * Удаляет выделенный такт или сбойку вместе с отображением и снимает
     * выделение.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void delSelectedElement()
    {

        // The selection is cleared directly because its view has just been removed, so no
        // background needs restoring.
        if (selectedElement != null
                && rhythm.getRootLoop().del(selectedElement.getId())) {
            logger.log("RhythmOrganizer: del selected element");
            View view = findElementView(selectedElement);

            if (view != null) {
                LinearLayout parentView = (LinearLayout) view.getParent();
                parentView.removeView(view);
            }

            this.selectedElement = null;
            notifyRhythmChanged();
            notifyRhythmStructureChanged();
        }
    }

    /**
     * Указывает, доступна ли операция {@link #upSelectedElement()}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если выбранный элемент может быть поднят выше,
     *         иначе {@code false}.
     */
    public boolean isUpSelectedElementAvailable()
    {
        // Mirrors the checks in upSelectedElement: the element needs a parent with at least two
        // children and must not be first.
        Element result = selectedElement;

        if (result != null) {
            Expandable owner = result.getParent();

            if (owner != null && owner.getChildsCount() > 1) {
                int iElement = owner.indexOf(selectedElement);

                if (iElement > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Поднимает выделенный элемент на позицию выше во владеющей сбойке.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void upSelectedElement()
    {

        if (selectedElement == null) {
            return;
        }

        Expandable parent = selectedElement.getParent();

        if (parent == null || parent.getChildsCount() <= 1) {
            return;
        }

        int iElement = parent.indexOf(selectedElement);

        if (iElement <= 0) {
            return;
        }

        // The element is removed and then reinserted one position earlier. The view position is
        // read from the layout itself, not taken from iElement.
        if (parent.del(selectedElement.getId())) {
            logger.log("RhythmOrganizer: up selected element");
            parent.add(selectedElement, iElement - 1);
            View view = findElementView(selectedElement);

            if (view != null) {
                LinearLayout parentView = (LinearLayout) view.getParent();
                int iView = parentView.indexOfChild(view);
                parentView.removeView(view);
                parentView.addView(view, iView - 1);
            }

            notifyRhythmChanged();
            notifyRhythmStructureChanged();
        }

    }

    /**
     * Указывает, доступна ли операция {@link #downSelectedElement()}.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     * 
     * @return {@code true}, если выбранный элемент может быть опущен ниже,
     *         иначе {@code false}.
     */
    public boolean isDownSelectedElementAvailable()
    {
        // Mirrors the checks in downSelectedElement: the element must not be the last child.
        Element result = selectedElement;

        if (result != null) {
            Expandable owner = result.getParent();

            if (owner != null && owner.getChildsCount() > 1) {
                int iElement = owner.indexOf(selectedElement);

                if (iElement < owner.getChildsCount() - 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Опускает выделенный элемент на позицию ниже во владеющей сбойке.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void downSelectedElement()
    {

        if (selectedElement == null) {
            return;
        }

        Expandable parent = selectedElement.getParent();

        if (parent == null || parent.getChildsCount() <= 1) {
            return;
        }

        int iElement = parent.indexOf(selectedElement);

        if (iElement >= parent.getChildsCount() - 1) {
            return;
        }

        // Same remove-and-reinsert as upSelectedElement, moving one position later.
        if (parent.del(selectedElement.getId())) {
            logger.log("RhythmOrganizer: down selected element");
            parent.add(selectedElement, iElement + 1);
            View view = findElementView(selectedElement);

            if (view != null) {
                LinearLayout parentView = (LinearLayout) view.getParent();
                int iView = parentView.indexOfChild(view);
                parentView.removeView(view);
                parentView.addView(view, iView + 1);
            }

            notifyRhythmChanged();
            notifyRhythmStructureChanged();
        }
    }

    /**
     * Задаёт признак усиленной громкости.
     * 
     * @param boostedVolume
     *            признак усиленной громкости.
     */
    public void setBoostedVolume(final boolean boostedVolume)
    {
        this.boostedVolume = boostedVolume;
    }

    /**
     * Запоминает выделенный элемент, который послужит объектом для
     * сравнения при последующем восстановлении выделения.
     */
    private void rememberSelectedElement()
    {
        this.savedElement = selectedElement;
    }

    /**
     * Приводит состояние выбранного элемента в соответствие с его состоянием в
     * момент последнего вызова {@link #rememberSelectedElement()}.
     */
    private void restoreSelectedElement()
    {

        // Compares by reference, so only a real change of selection repaints the views.
        if (selectedElement != savedElement) {
            selectElement(savedElement);
        }
    }

    /**
     * Выделяет заданный элемент (такт или сбойку). Если существует предыдущий
     * выделенный элемент, возвращает ему исходный фон.
     * 
     * @param element
     *            выбираемый такт или сбойка.
     */
    private void selectElement(final Element element)
    {

        // The previous element gets its normal color back before the field is overwritten.
        // Reversing these steps would lose track of which view to un-highlight. A null element
        // clears the selection, because setElementBackground ignores null.
        if (selectedElement != null) {
            int color = getElementColor(selectedElement);
            setElementBackground(selectedElement, color);
        }

        selectedElement = element;
        setElementBackground(selectedElement, selectionColor);
    }

    /**
     * Выбирает корневую сбойку полилитма.
     */
    private void selectRootLoop()
    {
        // The selection and the saved selection both point at the root, and the mode goes back to
        // EDIT. A newly loaded or reset rhythm therefore starts in editing with the root selected.
        Loop rootLoop = rhythm.getRootLoop();
        logger.log("RhythmOrganizer: select root:\n" + rootLoop);
        selectedElement = rootLoop;
        savedElement = selectedElement;
        mode = OrganizerMode.EDIT;
    }

    /**
     * Перерисовывает полилитм.
     */
    private void redraw()
    {

        // With no root layout set, nothing is drawn. The model is still kept and is drawn on the
        // next setRhythmRoot.
        if (rootLayout != null) {
            // All element views are rebuilt from the model. The selection color is then applied
            // again, because fresh views get only their normal level or bar color.
            rootLayout.removeAllViews();
            Loop rootLoop = rhythm.getRootLoop();
            addLoopView(rootLoop, rootLayout);
            setElementBackground(selectedElement, selectionColor);
        }
    }

    /**
     * Возвращает цвет элемента.
     * 
     * @param element
     *            элемент полилитма, цвет которого требуется узнать.
     * @return цвет заданного элемента, или ноль, если элемент не является ни
     *         тактом, ни сбойкой.
     */
    private int getElementColor(final Element element)
    {

        if (element instanceof Bar) {
            return barColor;
        }
        else if (element instanceof Loop) {
            Loop loop = (Loop)element;
            int level = loop.getLevel();
            return getLoopColorForLevel(level);
        }

        // Zero is a fully transparent color int.
        return 0;
    }

    /**
     * Устанавливает фон для заданного такта или сбойки.
     * 
     * @param element
     *            такт или сбойка.
     * @param color
     *            цвет фона.
     */
    private void setElementBackground(final Element element,
            final int color)
    {

        if (element != null) {
            View view = findElementView(element);

            if (view != null) {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * Находит отображение заданного элемента полилитма.
     * 
     * @param element
     *            элемент, для которого требуется найти отображение (сбойка или
     *            такт).
     * @return отображение заданного элемента или {@code null}, если такое
     *         отображение не найдено.
     */
    private View findElementView(final Element element)
    {

        if (rootLayout != null && element != null) {
            // findViewWithTag compares tags with equals, so the boxed Integer id here matches the
            // boxed int stored by setTag in addLoopView and addBarView.
            return rootLayout.findViewWithTag(element.getId());
        }
        else {
            return null;
        }

    }

    /**
     * Находит элемент полилитма по его отображению.
     * 
     * @param view
     *            отображение элемента.
     * @return элемент или {@code null}, если ничего не найдено.
     */
    private Element findElementByView(final View view)
    {

        // Tags on element views are always boxed int ids set in addLoopView and addBarView, which
        // is what makes this cast hold for views that carry elementClickListener.
        Integer id = (Integer) view.getTag();

        if (id != null) {
            return rhythm.getRootLoop().find(id);
        }
        else {
            return null;
        }
    }

    /**
     * Возвращает заданную сбойку в пул объектов.
     * 
     * @param loop
     *            сбойка.
     */
    private void returnLoopToPool(final Loop loop)
    {
        Pool<Loop> loopPool = PoolProvider.getLoopPool(context);
        Pool<Bar> barPool = PoolProvider.getBarPool(context);
        freeLoop(loop, loopPool, barPool);
    }

    /**
     * Рекурсивно возвращает сбойку и её содержимое в пулы.
     * 
     * @param loop
     *            освобождаемая сбойка.
     * @param loopPool
     *            пул сбоек.
     * @param barPool
     *            пул тактов.
     */
    private void freeLoop(Loop loop,
            final Pool<Loop> loopPool,
            final Pool<Bar> barPool)
    {

        // Children are returned to their pools before loop.clear() empties the list. Bars go to
        // barPool, and nested loops are freed recursively, deepest first.
        for (int i = 0; i < loop.getChildsCount(); ++i) {
            Element element = loop.get(i);

            if (element instanceof Bar) {
                Bar bar = (Bar) element;
                barPool.free(bar);
            }

            else if (element instanceof Loop) {
                Loop inner = (Loop) element;
                freeLoop(inner, loopPool, barPool);
            }
        }

        loop.clear();
        loopPool.free(loop);
    }

    /**
     * Добавляет в заданный слой заданную сбойку и ее заполнение (такты и сбойки
     * внутренних уровней иерархии).
     * 
     * @param loop
     *            заданная сбойка.
     * @param parentLayout
     *            слой, в который добавляется сбойка.
     */
    private void addLoopView(final Loop loop,
            final LinearLayout parentLayout)
    {
        LinearLayout loopLayout = createLoopLayout(loop.getLevel());
        // Each element view is tagged with its element id. findElementView, findElementByView and
        // setPlayingNumber locate views only through this tag.
        loopLayout.setTag(loop.getId());
        loopLayout.setOnClickListener(elementClickListener);
        parentLayout.addView(loopLayout);
        bindLoopControls(loopLayout, loop);

        for (int i = 0; i < loop.getChildsCount(); ++i) {
            Element child = loop.get(i);

            if (child instanceof Loop) {
                Loop childLoop = (Loop) child;
                addLoopView(childLoop, loopLayout);
            }

            else if (child instanceof Bar) {
                Bar bar = (Bar)child;
                addBarView(bar, loopLayout);
            }
        }
    }

    /**
     * Добавляет в заданный слой сбойки заданный такт.
     * 
     * @param bar
     *            заданный такт.
     * @param parentLayout
     *            слой сбойки, в который добавляется такт.
     */
    private void addBarView(final Bar bar,
            final LinearLayout parentLayout)
    {
        View barView = createBarView();
        barView.setTag(bar.getId());
        barView.setOnClickListener(elementClickListener);
        parentLayout.addView(barView);
        bindBarControls(barView, bar);
    }

    /**
     * В соответствии с заданным уровнем сбойки возвращает цвет ее фона.
     * 
     * @param level
     *            уровень сбойки.
     * @return цвет фона сбойки.
     */
    private int getLoopColorForLevel(final int level)
    {

        // Levels alternate between two colors, so a nested loop never shares the color of the loop
        // directly around it. Level 0 uses the even color.
        if (level % 2 == 0) {
            return loopColorEven;
        }
        else {
            return loopColorOdd;
        }

    }

    /**
     * Связывает заданный представитель сбойки с заданной сбойкой.
     * 
     * @param view
     *            отображение сбойки.
     * @param loop
     *            сбойка.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLoopControls(final LinearLayout view,
            final Loop loop)
    {
        final EditText editTextPlayingsCount =
                (EditText) view.findViewById(R.id.edit_text_playings_count);
        final TextView textViewPlayingsCount =
                (TextView) view.findViewById(R.id.text_view_playings_count);
        final TextView textViewTitleTimeOrTimes =
                (TextView) view.findViewById(R.id.text_view_title_time_or_times);
        final CheckBox checkBoxInfiniteLoop =
                (CheckBox) view.findViewById(R.id.check_box_infinite_loop);
        boolean infinite = loop.isInfinite();
        int playingsCount = loop.getPlayingsCount();
        final String strPlayingsCount =
                String.valueOf(playingsCount);
        editTextPlayingsCount.setText(strPlayingsCount);
        // Places the cursor after the last digit for when the user starts editing.
        editTextPlayingsCount.setSelection(
                editTextPlayingsCount.getText().length());
        textViewPlayingsCount.setText(strPlayingsCount);
        setPlayingsTitle(
                textViewTitleTimeOrTimes,
                infinite,
                playingsCount);
        // The touch, focus and check listeners are attached after the initial setText. The check
        // listener is attached before setChecked, so an infinite loop runs InfiniteCheckListener
        // during binding. That hides the edit field, shows ∞, and calls notifyRhythmChanged. A
        // finite loop leaves the check box state unchanged and so does not trigger it.
        editTextPlayingsCount.setOnTouchListener(
                new PlayingsTouchListener(
                        editTextPlayingsCount,
                        loop));
        // The text watcher is added after the initial setText, so filling the field from the model
        // does not go through validation or send a change notification.
        editTextPlayingsCount.addTextChangedListener(
                new PlayingsTextWatcher(
                        textViewPlayingsCount,
                        textViewTitleTimeOrTimes,
                        loop));
        editTextPlayingsCount.setOnEditorActionListener(
                new OnImeActionClearingListener(context));
        editTextPlayingsCount.setOnFocusChangeListener(
                new PlayingsFocusListener(
                        editTextPlayingsCount,
                        textViewPlayingsCount,
                        textViewTitleTimeOrTimes,
                        loop));
        editTextPlayingsCount.clearFocus();
        checkBoxInfiniteLoop.setOnCheckedChangeListener(
                new InfiniteCheckListener(
                        editTextPlayingsCount,
                        textViewPlayingsCount,
                        textViewTitleTimeOrTimes,
                        loop));
        checkBoxInfiniteLoop.setChecked(infinite);
        // The cursor stays hidden until the field is touched (PlayingsTouchListener) and is hidden
        // again when focus is lost (PlayingsFocusListener).
        editTextPlayingsCount.setCursorVisible(false);
    }

    /**
     * Возвращает лейаут сбойки, определённой заданным уровнем иерархии.
     * 
     * @param level
     *            уровень сбойки.
     * @return лейаут сбойки.
     */
    private LinearLayout createLoopLayout(final int level)
    {
        final LinearLayout result;
        if (bbTheme) {
            // rootLayout is passed only so the inflater can build layout params. With attachToRoot
            // false, the caller adds the view to its real parent.
            result = (LinearLayout) layoutInflater.inflate(
                    R.layout.loop_bb,
                    rootLayout,
                    false);
        } else {
            result = (LinearLayout) layoutInflater.inflate(
                    R.layout.loop,
                    rootLayout,
                    false);
        }

        int color = getLoopColorForLevel(level);
        result.setBackgroundColor(color);
        return result;
    }

    /**
     * Уведомляет слушателя {@link OnChangeListener} об изменении структуры
     * полилитма.
     */
    private void notifyRhythmStructureChanged()
    {

        if (onChangeListener != null) {
            onChangeListener.onRhythmStructureChange();
        }

    }

    /**
     * Уведомляет слушателя {@link OnChangeListener} об изменении выбора
     * элемента полилитма.
     */
    private void notifySelectionChanged()
    {

        if (onChangeListener != null) {
            onChangeListener.onSelectionChange();
        }

    }

    /**
     * Уведомляет слушателя {@link OnChangeListener} об изменении параметров
     * полилитма.
     */
    private void notifyRhythmChanged()
    {

        if (onChangeListener != null) {
            onChangeListener.onRhythmChange();
        }

    }

    /**
     * Уведомляет слушателя {@link AutoMarkListener} о начале выделения.
     */
    private void notifyAutoMarkStarted()
    {

        if (autoMarkListener != null) {
            autoMarkListener.onAutoMarkStarted();
        }

    }

    /**
     * Уведомляет слушателя {@link AutoMarkListener} о выделении следующего
     * элемента.
     */
    private void notifyAutoMarkNextBar()
    {

        if (autoMarkListener != null) {
            autoMarkListener.onAutoMarkNextBar();
        }

    }

    /**
     * Уведомляет слушателя {@link AutoMarkListener} об окончании выделения.
     */
    private void notifyAutoMarkFinished()
    {

        if (autoMarkListener != null) {
            autoMarkListener.onAutoMarkFinished();
        }

    }

    /**
     * Рекурсивно добавляет в список все сбойки, вложенные в заданный элемент.
     * 
     * @param loops
     *            список сбоек, который следует заполнить.
     * @param expandable
     *            расширяемый элемент полилитма.
     */
    private void collectLoops(final List<Loop> loops,
            final Expandable expandable)
    {

        for (int i = 0; i < expandable.getChildsCount(); ++i) {
            Element child = expandable.get(i);

            // A loop is added before it is descended into, which keeps the parent-before-child
            // order in the list.
            if (child instanceof Loop) {
                Loop loop = (Loop) child;
                loops.add(loop);
            }

            if (child instanceof Expandable) {
                collectLoops(loops, (Expandable) child);
            }
        }

    }

    /**
     * Если заданный полилитм существует, заменяет им текущий.
     * 
     * @param newRhythm
     *            новый ритм.
     * @return {@code true}, если полилитм заменён, иначе {@code false}.
     */
    private boolean replaceRhythm(final Rhythm newRhythm)
    {

        if (newRhythm != null) {
            // The old tree goes back to the pools before the field is swapped, so none of its
            // loops or bars may be used after this point. selectRootLoop then drops the old
            // selection. Views are not rebuilt here, so the display changes only on invalidate()
            // or setRhythmRoot(). On null input the current rhythm stays as it is.
            returnLoopToPool(rhythm.getRootLoop());
            rhythm = newRhythm;
            selectRootLoop();
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Создаёт отображение для еще одного такта.
     * 
     * @return отображение для еще одного такта.
     */
    private View createBarView()
    {
        final View result;
        if (bbTheme) {
            // Same inflation rule as createLoopLayout: rootLayout supplies layout params only.
            result = layoutInflater.inflate(R.layout.bar_bb, rootLayout, false);
        } else {
            result = layoutInflater.inflate(R.layout.bar, rootLayout, false);
        }
        result.setBackgroundColor(barColor);
        return result;
    }

    /**
     * Связывает заданный такт с его представителем.
     * 
     * @param view
     *            отображение такта.
     * @param bar
     *            такт.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindBarControls(final View view,
            final Bar bar)
    {
        final SeekBar seekBarTempo =
                (SeekBar) view.findViewById(R.id.seek_bar_tempo);
        updateAdditionalTempo(view, bar);
        updateTempoTexts(view, bar);
        setTempoSeekBar(view, bar);
        seekBarTempo.setOnTouchListener(new TempoTouchListener());
        seekBarTempo.setOnSeekBarChangeListener(new TempoSeekBarListener(view, bar));
        final Button decreaseButton = (Button) view.findViewById(R.id.button_decrease_tempo);
        final Button increaseButton = (Button) view.findViewById(R.id.button_increase_tempo);
        final TempoButtonListener tempoButtonListener = new TempoButtonListener(view, bar);
        decreaseButton.setOnClickListener(tempoButtonListener);
        increaseButton.setOnClickListener(tempoButtonListener);
        Spinner spinnerTimeSignatureNumerator =
                (Spinner) view.findViewById(R.id.spinner_time_signature_numerator);
        Spinner spinnerTimeSignatureDenominator =
                (Spinner) view.findViewById(R.id.spinner_time_signature_denominator);
        SpinnerAdapter arrayAdapterNumerator =
                new SpinnerAdapter(context, numeratorValues, bbTheme);
        SpinnerAdapter arrayAdapterDenominator =
                new SpinnerAdapter(context, denominatorValues, bbTheme);
        spinnerTimeSignatureNumerator.setAdapter(arrayAdapterNumerator);
        spinnerTimeSignatureDenominator.setAdapter(arrayAdapterDenominator);
        int numerator = bar.getTimeSignatureNumerator();
        // Arrays.binarySearch on strings needs the resource array sorted in String order. A value
        // not found gives a negative index, and the spinner then stays at its default position.
        int iNumerator =
                Arrays.binarySearch(numeratorValues, String.valueOf(numerator));
        if (iNumerator >= 0) {
            spinnerTimeSignatureNumerator.setSelection(iNumerator);
        }
        int denominator = bar.getTimeSignatureDenominator();
        int iDenominator =
                Arrays.binarySearch(denominatorValues, String.valueOf(denominator));
        if (iDenominator >= 0) {
            spinnerTimeSignatureDenominator.setSelection(iDenominator);
        }
        // Item listeners are attached after the initial positions are set from the bar.
        spinnerTimeSignatureNumerator.setOnItemSelectedListener(new NumeratorSelectionListener(bar));
        spinnerTimeSignatureDenominator.setOnItemSelectedListener(new DenominatorSelectionListener(view, bar));
        final CheckBox checkBoxAccent = (CheckBox) view.findViewById(R.id.check_box_accent);
        checkBoxAccent.setChecked(bar.isAccented());
        checkBoxAccent.setOnCheckedChangeListener(new AccentCheckListener(bar));
        final ImageButton imageButtonTapTempo =
                (ImageButton) view.findViewById(R.id.image_button_tap_tempo);
        // Holders are passed rather than the current activity and tick provider. This way each tap
        // reads whatever is registered at that moment, and later registerActivity or
        // setTickProvider calls reach bars that were already bound.
        imageButtonTapTempo.setOnClickListener(
                new TapTempoListener(view, bar, activityHolder, tickProviderHolder));
    }

    /**
     * Устанавливает текст заголовка секции воспроизведений.
     * 
     * @param titleView
     *          заголовок секции воспроизведений.
     * @param infinite
     *          признак бесконечности повторов воспроизведения.
     * @param playingsCount
     *          количество воспроизведений.
     */
    private void setPlayingsTitle(final TextView titleView,
            final boolean infinite,
            final int playingsCount)
    {
        // The default locale is read on every call, so the title follows the locale at the moment
        // the view is bound or updated.
        String language = Locale.getDefault().getLanguage();

        if (language.equals("ru")) {
            setRussianPlayingsTitle(titleView, infinite, playingsCount);
        }
        else {
            setEnglishPlayingsTitle(titleView, infinite, playingsCount);
        }

    }

    /**
     * Устанавливает текст заголовка секции воспроизведений на русском языке.
     * 
     * @param titleView
     *          заголовок секции воспроизведений.
     * @param infinite
     *          признак бесконечности повторов воспроизведения.
     * @param playingsCount
     *          количество воспроизведений.
     */
    private void setRussianPlayingsTitle(final TextView titleView,
            final boolean infinite,
            final int playingsCount)
    {

        if (infinite) {
            titleView.setText(R.string.title_loop_part_time);
        }

        else {
            // Russian word choice depends on the last two digits. Numbers ending in 0, in 11 to
            // 19, or in a last digit of 1 or 5 to 9 use title_loop_part_time. Last digits 2 to 4
            // outside the teens use title_loop_part_times. Examples: 21 gives time, 22 gives
            // times, 112 (tail 12) gives time, 3 gives times, 40 gives time.
            int varyingDigitValue = playingsCount % 10;
            int varyingDigitsValue = playingsCount % 100;

            // This catches every tail divisible by 10, including 0, 10 and 20, before the range
            // checks below.
            if (varyingDigitsValue % 10 == 0) {
                titleView.setText(R.string.title_loop_part_time);
            }

            else if (varyingDigitsValue < 10) {

                // Arrays.binarySearch needs singularTailValues sorted ascending. Any value added
                // to that array must keep the order, or lookups can miss.
                if (Arrays.binarySearch(
                        singularTailValues,
                        varyingDigitsValue)
                        >= 0) {
                    titleView.setText(R.string.title_loop_part_time);
                }

                else {
                    titleView.setText(R.string.title_loop_part_times);
                }

            }

            else if (varyingDigitsValue < 20) {

                // Arrays.binarySearch needs teenValues sorted ascending, just like
                // singularTailValues.
                if (Arrays.binarySearch(
                        teenValues,
                        varyingDigitsValue)
                        >= 0) {
                    titleView.setText(R.string.title_loop_part_time);
                }

                else {
                    titleView.setText(R.string.title_loop_part_times);
                }

            }

            else if (Arrays.binarySearch(
                    singularTailValues,
                    varyingDigitValue)
                    >= 0) {
                titleView.setText(R.string.title_loop_part_time);
            }

            else {
                titleView.setText(R.string.title_loop_part_times);
            }

        }

    }

    /**
     * Устанавливает текст заголовка секции воспроизведений на общих
     * основаниях.
     * 
     * @param titleView
     *          заголовок секции воспроизведений.
     * @param infinite
     *          признак бесконечности повторов воспроизведения.
     * @param playingsCount
     *          количество воспроизведений.
     */
    private void setEnglishPlayingsTitle(final TextView titleView,
            final boolean infinite,
            final int playingsCount)
    {

        // Outside Russian, an infinite loop and any count other than 1 use the plural resource.
        // Only exactly 1 uses title_loop_part_time.
        if (infinite) {
            titleView.setText(R.string.title_loop_part_times);
        }

        else {

            if (playingsCount == 1) {
                titleView.setText(R.string.title_loop_part_time);
            }

            else {
                titleView.setText(R.string.title_loop_part_times);
            }

        }

    }

    /**
     * Отображает значения темпов в текстовых полях.
     * 
     * @param view
     *            отображение такта.
     * @param bar
     *            такт.
     */
    private void updateTempoTexts(View view, Bar bar)
    {
        final TextView textViewTempo = (TextView) view.findViewById(R.id.text_view_tempo);
        final TextView textViewTempoCrotchets =
                (TextView) view.findViewById(R.id.text_view_tempo_crotchets);
        final float tempo = bar.getTempo();
        // The second text always shows the tempo in quarter notes, whatever the bar's denominator.
        final float tempoCrotchets = bar.getTempo(4);
        setTempoText(textViewTempo, tempo);
        setTempoText(textViewTempoCrotchets, tempoCrotchets);
    }

    /**
     * Устанавливает состояние SeekBar, отображающего темп.
     * 
     * @param view
     *            отображение такта.
     * @param bar
     *            такт.
     */
    private void setTempoSeekBar(View view, Bar bar)
    {
        final SeekBar seekBarTempo = (SeekBar) view.findViewById(R.id.seek_bar_tempo);
        int quaverTempo = getQuaverTempo(bar);
        // The seek bar range is maxTempo - minTempo and its origin is minTempo, so it covers
        // exactly the allowed range in whole eighth-note beats per minute.
        seekBarTempo.setMax(RhythmOrganizer.maxTempo - RhythmOrganizer.minTempo);
        seekBarTempo.setProgress(quaverTempo - RhythmOrganizer.minTempo);
    }

    /**
     * Показывает или скрывает дополнительный темп такта в зависимости от
     * знаменателя размера.
     * 
     * @param view
     *            отображение такта.
     * @param bar
     *            такт.
     */
    private void updateAdditionalTempo(View view, Bar bar)
    {
        int denominator = bar.getTimeSignatureDenominator();

        // A denominator of 4 hides the additional tempo row. 2 shows the half-note icon and 8
        // shows the eighth-note icon. Other values show the row and leave both icons as they were.
        if (denominator != 4) {
            view.findViewById(R.id.layout_additional_tempo).setVisibility(View.VISIBLE);

            if (denominator == 2) {
                view.findViewById(R.id.image_view_note_half).setVisibility(View.VISIBLE);
                view.findViewById(R.id.image_view_note_eighth).setVisibility(View.GONE);
            }

            else if (denominator == 8) {
                view.findViewById(R.id.image_view_note_half).setVisibility(View.GONE);
                view.findViewById(R.id.image_view_note_eighth).setVisibility(View.VISIBLE);
            }

        }

        else {
            view.findViewById(R.id.layout_additional_tempo).setVisibility(View.GONE);
        }

    }

    /**
     * Отображает заданный темп в заданном текстовом поле.
     * 
     * @param textView
     *            текстовое поле.
     * @param tempo
     *            темп.
     */
    private void setTempoText(final TextView textView, final float tempo)
    {
        textView.setText(formatTempo(tempo, decimalSeparator));
    }

    /**
     * Форматирует темп: дробные части 0, 0.25, 0.5 и 0.75 выводятся кратко с
     * заданным разделителем, иные — с тремя знаками после запятой.
     * 
     * @param tempo
     *            темп.
     * @param separator
     *            разделитель дробной части числа.
     * @return текст темпа.
     */
    private String formatTempo(final float tempo, final String separator)
    {
        // The cast truncates toward zero, so for positive tempos fractionalPart lies in [0, 1).
        // Quarter fractions are compared with a 0.0001 tolerance to absorb float error. For
        // example, 120.25 with "," gives "120,25" and 120.0 gives "120".
        int integerPart = (int) tempo;
        float fractionalPart = tempo - integerPart;

        if (FloatUtils.equal(fractionalPart, 0.0f, 0.0001f)) {
            return String.valueOf(integerPart);
        }

        if (FloatUtils.equal(fractionalPart, 0.5f, 0.0001f)) {
            return integerPart + separator + "5";
        }

        if (FloatUtils.equal(fractionalPart, 0.25f, 0.0001f)) {
            return integerPart + separator + "25";
        }

        if (FloatUtils.equal(fractionalPart, 0.75f, 0.0001f)) {
            return integerPart + separator + "75";
        }

        // Other fractions use three decimals formatted by the default locale, not by the separator
        // argument. For example, 120.3 gives "120.300" in an English locale.
        return String.format(Locale.getDefault(), "%1$.3f", tempo);
    }

    /**
     * Возвращает разделитель дробной части числа.
     * 
     * @return разделитель дробной части числа.
     */
    private String computeDecimalSeparator()
    {
        // The result is stored once in setRhythmRoot. A later locale change reaches the tempo
        // texts only after setRhythmRoot runs again.
        String language = Locale.getDefault().getLanguage();

        if (language.equals("ru")) {
            return ",";
        }

        else {
            return ".";
        }
    }

    /**
     * Выводит заданное сообщение.
     * 
     * @param strMessage
     *            сообщение.
     */
    private void showMessage(final String strMessage)
    {

        // Messages are dropped while no Messager is registered.
        if (messager != null) {
            messager.showMessage(strMessage);
        }

    }

    /**
     * Выполняет сброс полилитма.
     * 
     * <p><b>Потокобезопасность</b>
     * 
     * <p>Не является потокобезопасным.
     */
    public void reset()
    {
        logger.log("RhythmOrganizer: reset");
        // The old tree is pooled before a fresh root is taken, so the new root may be one of the
        // just-freed objects. It is re-initialized with new Initials before use.
        returnLoopToPool(rhythm.getRootLoop());
        Initials initials = new Initials();
        Loop rootLoop = PoolProvider.getLoopPool(context).newObject();
        rootLoop.init(initials);
        rhythm = new Rhythm(initials, rootLoop);
        selectRootLoop();
        redraw();
    }

    /**
     * Обновляет представления такта и полилитма после прямой установки темпа
     * пользователем.
     *
     * @param view
     *            отображение такта.
     * @param bar
     *            такт.
     */
    private void refreshBarViews(final View view,
            final Bar bar)
    {
        logger.log("RhythmOrganizer: tempo quavers = "
                + bar.getTempo(8) + " in the bar below:\n" + bar);
        // Texts and seek bar are both resynced here because the tempo was set by buttons or tap
        // tempo rather than by dragging.
        updateTempoTexts(view, bar);
        setTempoSeekBar(view, bar);
        notifyRhythmChanged();
    }

    /**
     * Возвращает значение темпа для SeekBar.
     *
     * @param bar такт, к которому относится SeekBar.
     * @return значение темпа для SeekBar.
     */
    private static int getQuaverTempo(final Bar bar)
    {
        // Rounds half up to the nearest integer: 119.5 gives floor(120.0) = 120, and 119.49 gives
        // 119.
        float quaverTempo = bar.getTempo(8);
        return (int) Math.floor(quaverTempo + 0.5f);
    }

    /**
     * Возвращает минимально допустимый темп, уд./мин.
     *
     * @return минимально допустимый темп, уд./мин.
     */
    public static int getMinTempo()
    {
        return minTempo;
    }

    /**
     * Вычисляет максимально допустимый темп, уд./мин.
     * 
     * @return максимально допустимый темп, уд./мин.
     */
    public static int computeMaxTempo()
    {
        // Same half-up rounding as getQuaverTempo, so the seek bar limits and positions share one
        // integer scale.
        float quaverTempo = Bar.getMaxTempo(8);
        return (int) Math.floor(quaverTempo + 0.5f);
    }

    /**
     * Вычисляет минимально допустимый темп, уд./мин.
     * 
     * @return минимально допустимый темп, уд./мин.
     */
    public static int computeMinTempo()
    {
        // Called from the static initializer of minTempo. It reads no static fields of this class,
        // so declaration order does not affect its result.
        float quaverTempo = Bar.getMinTempo(8);
        return (int) Math.floor(quaverTempo + 0.5f);
    }

    /**
     * Хранитель активности.
     */
    private static class ActivityHolder
    {
        /**
         * Активность.
         */
        Activity activity;
    }

    /**
     * Режим организатора полилитма.
     */
    private enum OrganizerMode
    {
        /**
         * Редактирование.
         */
        EDIT,

        /**
         * Воспроизведение.
         */
        PLAY
    }

    /**
     * Хранитель реализации {@link TickProvider}.
     */
    private static class TickProviderHolder
    {
        /**
         * Провайдер тиков.
         */
        TickProvider tickProvider;
    }

    /**
     * Слушатель касания ползунка темпа, запрещающий родителям перехватывать
     * касание.
     */
    private class TempoTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Stops scrolling parents from taking over horizontal drags on the seek bar. Returning
            // false leaves the SeekBar's own touch handling in place.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            view.performClick();
            return false;
        }

    }

    /**
     * Слушатель изменения состояния ползунка SeekBar, предназначенного для
     * выбора значения темпа.
     */
    private class TempoSeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Заголовок, отображающий значение темпа такта.
         */
        private final TextView tempoTextView;

        /**
         * Заголовок, отображающий значение темпа в четвертях.
         */
        private final TextView tempoCrotchetsTextView;

        /**
         * Такт, к которому относится слушатель.
         */
        private final Bar bar;

        /**
         * Позиция ползунка SeekBar в начале перетаскивания.
         */
        private int startProgress;

        /**
         * Конструктор.
         *
         * @param view отображение такта.
         * @param bar такт.
         */
        public TempoSeekBarListener(final View view,
                final Bar bar)
        {
            this.tempoTextView = (TextView) view.findViewById(R.id.text_view_tempo);
            this.tempoCrotchetsTextView =
                    (TextView) view.findViewById(R.id.text_view_tempo_crotchets);
            this.bar = bar;
            this.startProgress = -1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            startProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // The listener is notified only if the drag ended at a different position than it
            // started. startProgress is -1 between drags, and since progress is never negative, a
            // stop without a recorded start still counts as a change.
            int stopProgress = seekBar.getProgress();

            if (stopProgress != startProgress) {
                // Here the value is used only for the log line. The bar was already updated step
                // by step in onProgressChanged.
                long tempo = progressToTempo(stopProgress);
                logger.log("RhythmOrganizer: tempo quavers = "
                        + tempo + " in the bar below:\n" + bar);
                notifyRhythmChanged();
            }

            startProgress = -1;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser)
        {

            // Only drags by the user change the bar. setProgress calls from setTempoSeekBar arrive
            // with fromUser false and are ignored, so refreshing the seek bar never writes back
            // into the model. The bar is updated on every step of the drag, but listeners are told
            // only once, in onStopTrackingTouch.
            if (fromUser) {
                long tempo = progressToTempo(progress);
                Initials initials = rhythm.getInitials();

                if (bar.setTempo(tempo, 8, initials)) {
                    float tempoValue = bar.getTempo();
                    float tempoCrotchetsValue = bar.getTempo(4);
                    setTempoText(tempoTextView, tempoValue);
                    setTempoText(tempoCrotchetsTextView, tempoCrotchetsValue);
                }

            }

        }

        /**
         * Возвращает значение темпа по прогрессу ползунка SeekBar.
         *
         * @param progress прогресс ползунка SeekBar.
         * @return значение темпа.
         */
        private long progressToTempo(final int progress)
        {
            // Progress is an offset from minTempo in whole eighth-note beats per minute, so
            // progress 0 is minTempo and progress getMax() is maxTempo. This is the inverse of
            // setTempoSeekBar.
            return RhythmOrganizer.getMinTempo() + progress;
        }

    }

    /**
     * Слушатель нажатий на кнопки увеличения и уменьшения темпа.
     */
    private class TempoButtonListener implements View.OnClickListener
    {
        /**
         * Такт, к которому относится слушатель.
         */
        private final Bar bar;

        /**
         * Отображение такта.
         */
        private final View view;

        /**
         * Конструктор.
         *
         * @param view отображение такта.
         * @param bar такт.
         */
        public TempoButtonListener(final View view,
                final Bar bar)
        {
            this.view = view;
            this.bar = bar;
        }

        @Override
        public void onClick(final View button)
        {
            int id = button.getId();

            switch (id) {

            case R.id.button_decrease_tempo:
                decreaseTempo();
                break;

            case R.id.button_increase_tempo:
                increaseTempo();
                break;

            }

        }

        /**
         * Увеличивает темп и обновляет представления такта и полилитма.
         */
        private void increaseTempo()
        {
            Initials initials = rhythm.getInitials();

            // Steps are taken in eighth-note units, matching the seek bar scale. The views are
            // refreshed only when the bar reports a change, for example not at the limit.
            if (bar.increaseTempo(8, initials)) {
                refreshBarViews(view, bar);
            }
        }

        /**
         * Уменьшает темп и обновляет представления такта и полилитма.
         */
        private void decreaseTempo()
        {
            Initials initials = rhythm.getInitials();

            if (bar.decreaseTempo(8, initials)) {
                refreshBarViews(view, bar);
            }
        }

    }

    /**
     * Слушатель указания на значение знаменателя размера.
     */
    private class DenominatorSelectionListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * Такт, к которому относится слушатель.
         */
        private final Bar bar;

        /**
         * Отображение такта.
         */
        private final View view;

        /**
         * Конструктор.
         *
         * @param view отображение такта.
         * @param bar такт.
         */
        public DenominatorSelectionListener(final View view,
                final Bar bar)
        {
            this.view = view;
            this.bar = bar;
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                                   final int position,
                                   final long id)
        {
            // position indexes denominatorValues, the same array the adapter was built from in
            // bindBarControls, so the strings must parse as integers.
            int denominator = Integer.parseInt(denominatorValues[position]);
            Initials initials = rhythm.getInitials();

            // The setter's result gates all updates, so the log, views and listener react only
            // when the bar accepted the value. this.view is the bar view. The view parameter here
            // is the spinner's item view.
            if (bar.setTimeSignatureDenominator(denominator, initials)) {
                logger.log("RhythmOrganizer: time signature denominator = "
                        + denominator + " in the bar below:\n" + bar);
                // After a denominator change, the additional tempo row and both tempo texts are
                // refreshed. The seek bar is left as it is.
                updateAdditionalTempo(this.view, bar);
                updateTempoTexts(this.view, bar);
                notifyRhythmChanged();
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent)
        {
            // nothing to do
        }

    }

    /**
     * Слушатель указания на значение числителя размера.
     */
    private class NumeratorSelectionListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * Такт, к которому относится слушатель.
         */
        private final Bar bar;

        /**
         * Конструктор.
         *
         * @param bar такт.
         */
        public NumeratorSelectionListener(final Bar bar)
        {
            this.bar = bar;
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view,
                                   final int position,
                                   final long id)
        {
            int numerator = Integer.parseInt(numeratorValues[position]);
            Initials initials = rhythm.getInitials();
            
            if (bar.setTimeSignatureNumerator(numerator, initials)) {
                logger.log("RhythmOrganizer: time signature numerator = "
                        + numerator + " in the bar below:\n" + bar);
                notifyRhythmChanged();
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent)
        {
            // nothing to do
        }

    }

    /**
     * Слушатель установки и сброса ударения в такте.
     */
    private class AccentCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * Такт, с которым ассоциируется слушатель.
         */
        private final Bar bar;

        /**
         * Конструктор.
         *
         * @param bar
         *            такт.
         */
        public AccentCheckListener(final Bar bar)
        {
            this.bar = bar;
        }

        @Override
        public void onCheckedChanged(final CompoundButton checkBox,
                                     final boolean isChecked)
        {
            Initials initials = rhythm.getInitials();

            if (bar.setAccented(isChecked, initials)) {
                logger.log("RhythmOrganizer: accent = " + isChecked
                        + " in the bar below:\n" + bar);
                notifyRhythmChanged();
            }
        }

    }

    /**
     * Слушатель вызова диалога определения темпа.
     */
    private class TapTempoListener implements View.OnClickListener
    {
        /**
         * Такт, с которым ассоциируется слушатель.
         */
        private final Bar bar;

        /**
         * Отображение такта.
         */
        private final View view;

        /**
         * Хранитель реализации {@link TickProvider}.
         */
        private final TickProviderHolder tickProviderHolder;

        /**
         * Хранитель активности.
         */
        private final ActivityHolder activityHolder;

        /**
         * Конструктор.
         *
         * @param view
         *            отображение такта.
         * @param bar
         *            такт.
         * @param activityHolder
         *            хранитель активности.
         * @param tickProviderHolder
         *            хранитель реализации {@link TickProvider}.
         */
        public TapTempoListener(final View view,
                final Bar bar,
                final ActivityHolder activityHolder,
                final TickProviderHolder tickProviderHolder)
        {
            this.view = view;
            this.bar = bar;
            this.activityHolder = activityHolder;
            this.tickProviderHolder = tickProviderHolder;
        }

        @Override
        public void onClick(final View imageButtonTapTempo)
        {
            final Activity activity = activityHolder.activity;

            // With no registered activity the tap button does nothing.
            if (activity != null) {
                showTapDialog(activity);
            }

        }

        /**
         * Отображает диалог определения темпа.
         *
         * @param activity
         *            активность.
         */
        private void showTapDialog(final Activity activity)
        {
            Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_tap_tempo);
            View fieldView = dialog.findViewById(R.id.dialog_tap_field);
            final ImageView noteQuarterView =
                    (ImageView) dialog.findViewById(R.id.dialog_image_view_note_quarter);
            ImageView noteHalfView = (ImageView) dialog.findViewById(R.id.dialog_image_view_note_half);
            final ImageView noteEighthView =
                    (ImageView) dialog.findViewById(R.id.dialog_image_view_note_eighth);
            final TextView tempoView =
                    (TextView) dialog.findViewById(R.id.dialog_text_view_tempo);
            Button buttonPositive =
                    (Button) dialog.findViewById(R.id.dialog_button_positive);
            Button buttonNeutral =
                    (Button) dialog.findViewById(R.id.dialog_button_neutral);
            // Tempo, limits and calculator all use the bar's denominator as the beat unit, and the
            // tapped value is later written back in that same unit.
            int denominator = bar.getTimeSignatureDenominator();
            float tempo = bar.getTempo(denominator);
            float tempoMin = Bar.getMinTempo(denominator);
            float tempoMax = Bar.getMaxTempo(denominator);

            // Only 2, 4 and 8 switch the note icons. Any other denominator leaves them as the
            // dialog layout sets them.
            switch (denominator) {

            case 2:
                noteQuarterView.setVisibility(View.GONE);
                noteHalfView.setVisibility(View.VISIBLE);
                noteEighthView.setVisibility(View.GONE);
                break;

            case 4:
                noteQuarterView.setVisibility(View.VISIBLE);
                noteHalfView.setVisibility(View.GONE);
                noteEighthView.setVisibility(View.GONE);
                break;

            case 8:
                noteQuarterView.setVisibility(View.GONE);
                noteHalfView.setVisibility(View.GONE);
                noteEighthView.setVisibility(View.VISIBLE);
                break;

            }

            setTempoText(tempoView, tempo);
            dialog.setTitle(R.string.dialog_title_tap_tempo);
            buttonPositive.setVisibility(View.VISIBLE);
            buttonPositive.setText(R.string.dialog_button_title_ok);
            buttonNeutral.setVisibility(View.VISIBLE);
            buttonNeutral.setText(R.string.dialog_button_title_cancel);
            final TapTempoCalculator calculator = new TapTempoCalculator(
                    context,
                    tempo,
                    tempoMin,
                    tempoMax,
                    denominator);

            fieldView.setOnTouchListener(
                    new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(final View v,
                                               final MotionEvent event)
                        {
                            v.performClick();
                            int action = event.getActionMasked();
                            float tempo;

                            // Each first-finger or extra-finger press counts as one tap. Returning
                            // true consumes every event, so the field keeps receiving the gesture.
                            switch (action) {

                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:

                                calculator.onTap();
                                tempo = calculator.getBpm();
                                setTempoText(tempoView, tempo);

                                // The tick is skipped while no provider is registered.
                                // boostedVolume is read at tap time, so setBoostedVolume affects
                                // an open dialog.
                                if (tickProviderHolder.tickProvider != null) {
                                    tickProviderHolder.tickProvider.tick(boostedVolume, 1);
                                }

                                break;

                            }

                            return true;
                        }

                    });

            buttonPositive.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View clickedView)
                        {
                            // The tempo is read before reset() clears the calculator.
                            float tempo = calculator.getBpm();
                            setTempoFromTap(tempo, denominator);
                            calculator.reset();
                            dialog.dismiss();
                        }

                    });

            buttonNeutral.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View clickedView)
                        {
                            calculator.reset();
                            dialog.dismiss();
                        }

                    });

            // Only the two buttons close the dialog, and both reset the calculator first.
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Передаёт выбранное пользователем значение темпа в такт.
         * 
         * @param tempo темп, уд./мин.
         * @param denominator знаменатель размера, которому задаётся темп.
         */
        private void setTempoFromTap(float tempo, int denominator)
        {
            Initials initials = rhythm.getInitials();

            // Views and listeners are refreshed only if the bar accepted the tapped tempo.
            if (bar.setTempo(tempo, denominator, initials)) {
                refreshBarViews(view, bar);
            }
        }

    }

    /**
     * Слушатель касания поля ввода, содержащего количество повторов.
     */
    private class PlayingsTouchListener implements View.OnTouchListener
    {
        /**
         * Поле ввода, содержащее количество повторов.
         */
        private final EditText editText;

        /**
         * Сбойка, количество повторов которой нужно задавать.
         */
        private final Loop loop;

        /**
         * Конструктор.
         *
         * @param editText поле ввода, содержащее количество повторов.
         * @param loop сбойка, количество повторов которой нужно задавать.
         */
        public PlayingsTouchListener(final EditText editText, final Loop loop)
        {
            this.editText = editText;
            this.loop = loop;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            view.performClick();
            // Every touch rewrites the field with the loop's stored count. The text watcher then
            // finds no difference and changes nothing. Returning false lets the EditText still
            // take focus and place the cursor.
            int playingsCount = this.loop.getPlayingsCount();
            this.editText.setText(String.valueOf(playingsCount));
            this.editText.setCursorVisible(true);
            view.performClick();
            return false;
        }

    }

    /**
     * Слушатель ввода пользователем количества повторов воспроизведения сбойки.
     */
    private class PlayingsTextWatcher implements TextWatcher
    {
        /**
         * Заголовок, отображающий значение количества повторов воспроизведения.
         */
        private final TextView countView;

        /**
         * Заголовок, отображающий значение {@code times}.
         */
        private final TextView titleView;

        /**
         * Сбойка, количество повторов которой нужно задавать.
         */
        private final Loop loop;

        /**
         * Конструктор.
         *
         * @param countView заголовок, отображающий значение количества повторов
         *                  воспроизведения.
         * @param titleView заголовок, отображающий значение {@code times}.
         * @param loop сбойка, количество повторов которой нужно задавать.
         */
        public PlayingsTextWatcher(final TextView countView, final TextView titleView,
                final Loop loop)
        {
            this.countView = countView;
            this.titleView = titleView;
            this.loop = loop;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        /**
         * Accepted range is 1 to 999. Empty text fails to parse and becomes -1, so it shows no
         * message and leaves the loop unchanged. Text that is not a number, or a number out of
         * range, shows the message only while the field is non-empty. A negative number such as
         * "-5" also shows the message and is then ignored, because only values of 0 or more reach
         * the loop.
         */
        @Override
        public void afterTextChanged(Editable editable)
        {
            int newValue;
            int minValue = 1;
            int maxValue = 999;
            int doDefaultValue = -1;

            try {
                newValue = Integer.parseInt(editable.toString());
            }
            catch (NumberFormatException nfe) {
                newValue= doDefaultValue;
            }

            if (editable.length() > 0 && (newValue < minValue || newValue > maxValue)) {
                String message = context.getString(
                        R.string.message_editor_error_enter_value_from_to,
                        String.valueOf(minValue),
                        String.valueOf(maxValue));
                showMessage(message);
            }

            // Zero and values above 999 still reach setPlayingsCount. The count the loop actually
            // keeps is read back and used from here on, not the typed value.
            if (newValue >= 0) {
                Initials initials = rhythm.getInitials();
                int oldPlayingsCount = this.loop.getPlayingsCount();
                int newPlayingsCount = this.loop.setPlayingsCount(newValue, initials);
                String strNewPlayingsCount = String.valueOf(newPlayingsCount);

                // The count view, the title and the listener are updated only when the stored
                // count really changed. This keeps re-entrant calls and rewrites of the same value
                // from sending duplicate change notifications.
                if (newPlayingsCount != oldPlayingsCount) {
                    logger.log("RhythmOrganizer: playings count = "
                            + newPlayingsCount + " in the loop below:\n" + loop);
                    boolean infinite = this.loop.isInfinite();
                    this.countView.setText(infinite
                            ? "\u221e"
                            : strNewPlayingsCount);
                    setPlayingsTitle(this.titleView, infinite, newPlayingsCount);
                    notifyRhythmChanged();
                }

                // If the loop kept a different count than was typed, the field is rewritten with
                // the stored count. The replace() call re-enters this method with that count, so
                // on the nested pass the two values are equal and no further rewrite happens.
                if (newPlayingsCount != newValue) {
                    editable.replace(0, editable.length(), strNewPlayingsCount);
                }

            }

        }

    }

    /**
     * Слушатель фокуса пользователя в поле ввода количества повторов
     * воспроизведения сбойки.
     */
    private class PlayingsFocusListener implements View.OnFocusChangeListener
    {
        /**
         * Поле ввода, содержащее количество повторов.
         */
        private final EditText editText;

        /**
         * Заголовок, отображающий значение количества повторов воспроизведения.
         */
        private final TextView countView;

        /**
         * Заголовок, отображающий значение {@code times}.
         */
        private final TextView titleView;

        /**
         * Сбойка, количество повторов которой нужно задавать.
         */
        private final Loop loop;

        /**
         * Конструктор.
         *
         * @param editText поле ввода, содержащее количество повторов.
         * @param countView заголовок, отображающий значение количества повторов
         *                  воспроизведения.
         * @param titleView заголовок, отображающий значение {@code times}.
         * @param loop сбойка, количество повторов которой нужно задавать.
         */
        public PlayingsFocusListener(final EditText editText,
                final TextView countView, final TextView titleView,
                final Loop loop)
        {
            this.editText = editText;
            this.countView = countView;
            this.titleView = titleView;
            this.loop = loop;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {

            // On focus loss the field is reset from the model. Empty or rejected input therefore
            // disappears, and the count view and title are redrawn from the stored state.
            if (!hasFocus) {
                boolean infinite = this.loop.isInfinite();
                int playingsCount = this.loop.getPlayingsCount();
                String strPlayingsCount = String.valueOf(playingsCount);
                this.editText.setText(strPlayingsCount);
                this.countView.setText(infinite
                        ? "\u221e"
                        : strPlayingsCount);
                setPlayingsTitle(this.titleView, infinite, playingsCount);
                this.editText.setCursorVisible(false);
            }

        }

    }

    /**
     * Слушатель установки и сброса бесконечности воспроизведения сбойки.
     */
    private class InfiniteCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * Поле ввода, содержащее количество повторов.
         */
        private final EditText editText;

        /**
         * Заголовок, отображающий значение количества повторов воспроизведения.
         */
        private final TextView countView;

        /**
         * Заголовок, отображающий значение {@code times}.
         */
        private final TextView titleView;

        /**
         * Сбойка, воспроизведение которой должно быть бесконечным.
         */
        private final Loop loop;

        /**
         * Конструктор.
         *
         * @param editText поле ввода, содержащее количество повторов.
         * @param countView заголовок, отображающий значение количества повторов
         *                  воспроизведения.
         * @param titleView заголовок, отображающий значение {@code times}.
         * @param loop сбойка, воспроизведение которой должно быть бесконечным.
         */
        public InfiniteCheckListener(final EditText editText, final TextView countView,
                final TextView titleView, final Loop loop)
        {
            this.editText = editText;
            this.countView = countView;
            this.titleView = titleView;
            this.loop = loop;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
        {
            // The model is changed and listeners are notified before the views switch. When
            // infinite, only ∞ is shown. When finite, the edit field is shown and the static count
            // view is hidden.
            this.loop.setInfinite(isChecked);
            logger.log("RhythmOrganizer: infinite = " + isChecked + " in the loop below:\n" + loop);
            notifyRhythmChanged();

            if (isChecked) {
                this.editText.setVisibility(View.GONE);
                this.countView.setText("\u221e");
                this.countView.setVisibility(View.VISIBLE);
            }

            else {
                int playingsCount = this.loop.getPlayingsCount();
                String strPlayingsCount = String.valueOf(playingsCount);
                this.editText.setVisibility(View.VISIBLE);
                this.countView.setText(strPlayingsCount);
                this.countView.setVisibility(View.GONE);
            }

            int playingsCount = this.loop.getPlayingsCount();
            // The title uses the new infinite flag with the stored count, so both Russian and
            // English forms follow the check box.
            setPlayingsTitle(this.titleView, isChecked, playingsCount);
        }

    }

    /**
     * Провайдер тиков.
     */
    public interface TickProvider
    {
        /**
         * Воспроизводит тик.
         * 
         * @param boostedVolume
         *            признак усиленной громкости.
         * @param panning
         *            панорамирование.
         */
        void tick(boolean boostedVolume, float panning);
    }

    /**
     * Вывод сообщений.
     */
    public interface Messager
    {
        /**
         * Выводит заданное сообщение.
         * 
         * @param message
         *            сообщение.
         */
        void showMessage(String message);
    }

    /**
     * Используется для отслеживания внесения изменений в редактируемый полилитм.
     */
    public interface OnChangeListener
    {
        /**
         * Метод, вызываемый при внесении изменений, затрагивающих структуру
         * редактируемого полилитма.
         */
        void onRhythmStructureChange();

        /**
         * Метод, вызываемый при внесении изменений, затрагивающих параметры
         * редактируемого полилитма.
         */
        void onRhythmChange();

        /**
         * Метод, вызываемый при смене индикации выбора такта или сбойки.
         */
        void onSelectionChange();
    }

    /**
     * Слушатель автоматического выделения элементов в ходе проигрывания
     * полилитма.
     */
    public interface AutoMarkListener
    {
        /**
         * Выполняет действия, необходимые при начале выделения.
         */
        void onAutoMarkStarted();

        /**
         * Выполняет действия, необходимые при выделении следующего элемента.
         */
        void onAutoMarkNextBar();

        /**
         * Выполняет действия, необходимые при окончании выделения.
         */
        void onAutoMarkFinished();
    }

}
