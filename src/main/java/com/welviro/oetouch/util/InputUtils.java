/*
 * Static helpers that apply the all-caps setting to EditTexts, including the one inside a
 * SearchView, and raise the soft keyboard.
 */
package com.welviro.oetouch.util;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welviro.oetouch.managers.SettingsManager;

import java.util.Arrays;

/**
 * Sets up text inputs by the user's settings, and shows the keyboard.
 */
public class InputUtils {

    /**
     * With the all-caps setting on, the keyboard starts in capitals and typed letters become
     * capitals; otherwise the inputs are left as they are.
     */
    public static void configureInputs(Context context, EditText... inputs) {
        // Settings are read on every call, so a changed setting applies to inputs configured
        // afterwards.
        if (!SettingsManager.loadSettings(context).isAllCapsText()) {
            return;
        }
        for (EditText input : inputs) {
            InputFilter[] filters = input.getFilters();
            // setFilters replaces the whole array, so the existing filters, such as length limits,
            // are copied and AllCaps is added at the end.
            InputFilter[] withCaps = Arrays.copyOf(filters, filters.length + 1);
            withCaps[filters.length] = new InputFilter.AllCaps();
            input.setFilters(withCaps);
            input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    /**
     * The search field of an action bar SearchView, set up like any other input.
     */
    public static void configureSearchView(AppCompatActivity activity, SearchView view) {
        // The text field inside the support SearchView; if it is missing or not an EditText
        // nothing is configured.
        View text = view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (text instanceof EditText) {
            configureInputs(activity, (EditText) text);
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case no keyboard is asked for.
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
