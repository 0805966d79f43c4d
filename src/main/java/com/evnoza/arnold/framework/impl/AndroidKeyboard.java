package com.evnoza.arnold.framework.impl;

import android.view.View;

import com.evnoza.arnold.framework.Keyboard;
import com.evnoza.arnold.framework.utils.Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an Android-specific implementation of {@link Keyboard} interface.
 * The implementation provides explicit encapsulation, of Android key/keyboard handling API.
 *
 * @see Keyboard
 */
public class AndroidKeyboard implements Keyboard, View.OnKeyListener {

    /**
     * Count of key codes whose pressed state is tracked.
     */
    public static final int KEYS_COUNT = 128;

    /**
     * Pool of previously used {@link KeyEvent}s for
     * their reusing in new events.
     */
    public Pool<KeyEvent> eventPool;

    /**
     * Currently pending key events. These events are collected since
     * the latest {@link AndroidKeyboard#getKeyEvents()} call.
     */
    public List<KeyEvent> pendingEvents;

    /**
     * Key events returned by the latest
     * {@link AndroidKeyboard#getKeyEvents()} call.
     */
    public List<KeyEvent> currentEvents;

    /**
     * States of the corresponding keys in the {@link AndroidKeyboard}.
     */
    public boolean[] keyStates = new boolean[KEYS_COUNT];

    /**
     * Creates new {@link AndroidKeyboard} and makes the view
     * focusable in touch mode to receive key events.
     *
     * @param view {@link View} which used to provide context for
     *                         working with specific keyboard.
     */
    public AndroidKeyboard(View view) {
        // The pool calls this only when no freed event is available for reuse.
        Pool.PoolObjectFactory<KeyEvent> factory = new Pool.PoolObjectFactory<KeyEvent>() {
            @Override
            public KeyEvent createObject() {
                return new KeyEvent();
            }
        };

        // Create the event pool with capacity of 1024 objects and the event lists.
        eventPool = new Pool<KeyEvent>(factory, 1024);
        pendingEvents = new ArrayList<KeyEvent>();
        currentEvents = new ArrayList<KeyEvent>();

        // In touch mode a view without focus receives no key events, hence focusable and
        // requestFocus.
        view.setOnKeyListener(this);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Gives current current {@link KeyEvent}s, processed since the
     * latest call to this method.
     *
     * @return Current key events pressed on the keyboard.
     */
    @Override
    public List<KeyEvent> getKeyEvents() {
        // onKey locks the same monitor, because key events arrive on the UI thread while this is
        // usually called from the game thread.
        synchronized(this) {
            int len = currentEvents.size();

            // Return previously given events to the pool.
            for(int i = 0; i < len; i++) {
                // Events from the previous call go back to the pool and get reused. Callers must
                // not keep the returned list or its events past the next call.
                eventPool.free(currentEvents.get(i));
            }
            currentEvents.clear();
            currentEvents.addAll(pendingEvents);
            pendingEvents.clear();
        }

        // The same list instance is returned every time, and the next call replaces its contents.
        return currentEvents;
    }

    /**
     * Check if corresponding key is pressed at the moment.
     *
     * @return State of key, specified by keyCode.
     */
    @Override
    public boolean isKeyPressed(int keyCode) {
        // Only codes 0 to 127 are tracked. Others always report false.
        if(keyCode < 0 || keyCode >= KEYS_COUNT) {
            return false;
        }

        return keyStates[keyCode];
    }

    /**
     * Handles keyboard interaction for the context of {@link View}.
     * Records a {@link KeyEvent} and updates the key states.
     *
     * @param view {@link View} for which events will be handled.
     * @param keyCode Code of the source {@link KeyEvent}, which triggers the call.
     * @param javaKeyEvent Source {@link android.view.KeyEvent},
     *                                    which triggers the call.
     * @return Always false, so the event is not consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, android.view.KeyEvent javaKeyEvent) {
        // Do not handle repeat-events.
        if(javaKeyEvent.getAction() == android.view.KeyEvent.ACTION_MULTIPLE)
            return false;

        // Handle action up/down.
        synchronized(this) {
            // Pooled events are reused, so every field is overwritten below.
            KeyEvent keyEvent = eventPool.newObject();

            // Fill event info.
            keyEvent.keyCode = keyCode;
            // getUnicodeChar returns 0 for keys without a character, and the cast keeps the low 16
            // bits.
            keyEvent.keyChar = (char)javaKeyEvent.getUnicodeChar();

            // Add current event to the pending list and to the global keyStates.
            if(javaKeyEvent.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // Type 0 marks key down and 1 marks key up.
                keyEvent.type = 0;
                // Codes of 128 or more are still queued as events but not tracked in keyStates.
                if(keyCode >= 0 && keyCode < KEYS_COUNT) {
                    keyStates[keyCode] = true;
                }
            }

            else if(javaKeyEvent.getAction() == android.view.KeyEvent.ACTION_UP) {
                keyEvent.type = 1;
                if(keyCode >= 0 && keyCode < KEYS_COUNT) {
                    keyStates[keyCode] = false;
                }
            }

            pendingEvents.add(keyEvent);
        }
        // Returning false lets the view and activity also handle the key, such as back.
        return false;
    }
}
