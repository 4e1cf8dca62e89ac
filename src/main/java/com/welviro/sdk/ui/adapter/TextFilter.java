/*
 * Filters items by the text in an EditText: it listens to the field's edits and editor actions,
 * rereads the text, and notifies its ItemFilter listener so the adapter refilters. Subclasses
 * supply matchesText, which receives the stored text, upper-cased by default.
 */
package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.sdk.util.UIUtils;

/**
 * An ItemFilter for adapters that show text from the objects in the list, and are interested in
 * filtering that text.
 */
public abstract class TextFilter<T> extends ItemFilter<T> implements TextWatcher, TextView.OnEditorActionListener {

    private boolean refreshOnTextChange;
    private EditText editText;
    private String text;
    private boolean upperCase;
    private boolean clearFocusOnAction;

    public TextFilter(EditText editText) {
        this.editText = editText;
        // Registers itself on the field, replacing any editor action listener set before.
        this.editText.addTextChangedListener(this);
        this.editText.setOnEditorActionListener(this);
        this.refreshOnTextChange = true;
        this.upperCase = true;
        this.clearFocusOnAction = true;
        // Runs before any change listener can be set, so this first notifyChanged reaches no one.
        readText();
    }

    private void readText () {
        Editable enteredText = editText.getText();
        // Empty or missing text is stored as null, which makes every item match. With upperCase
        // on, typing "ab" stores "AB", so matchesText has to compare against upper-cased item
        // text.
        text = enteredText == null || enteredText.length() == 0 ? null :
                upperCase ? enteredText.toString().toUpperCase() : enteredText.toString();
        notifyChanged();
    }

    @Override
    public boolean matches(T item) {
        return text == null || matchesText(text, item);
    }

    protected abstract boolean matchesText(String text, T item);

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (!refreshOnTextChange) {
            readText();
        }
        if (clearFocusOnAction) {
            Context context;
            if ((context = this.editText.getContext()) != null) {
                UIUtils.clearFocus(this.editText, context);
            }
        }
        // Returning true consumes the editor action, so the field's default handling of it does
        // not run.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (refreshOnTextChange) {
            readText();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

}
