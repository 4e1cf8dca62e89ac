/*
 * Tracks required EditText fields by weak reference, each paired with a label message. Every added
 * field, text change, or query triggers a full revalidation pass. Empty fields get an error built
 * from messageResId formatted with their label, and the others have their error cleared. Listeners
 * hear about the any-field-empty state only when it flips, and collected fields and listeners are
 * pruned during these passes.
 */
package com.welviro.sdk.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequiredFieldManager {
	public interface OnRequiredFieldStatusChangedListener {
		void onRequiredFieldStatusChanged(boolean areEmptyFields);
	}

	private final Context context;
	private final int messageResId;

	/**
	 * Insertion order is kept, so getFirstEmptyField returns the earliest-added empty field. Weak
	 * references compare by identity, so adding one field twice makes two entries and two
	 * watchers.
	 */
	private final Map<WeakReference<EditText>, String> fieldMessages;
	private final List<WeakReference<OnRequiredFieldStatusChangedListener>> listeners;

	private boolean hasEmptyFields;

	public RequiredFieldManager(Context context, int messageResId) {
		this.context = context;
		this.messageResId = messageResId;

		fieldMessages = new LinkedHashMap<>();
		listeners = new ArrayList<>();

		hasEmptyFields = false;
	}

	private WeakReference<EditText> registerField(EditText field) {
		// The field holds this watcher strongly, and through it the manager, while the manager
		// holds the field only weakly.
		field.addTextChangedListener(new FieldTextWatcher());
		return new WeakReference<EditText>(field);
	}

	public void add(EditText field, int messageResId) {
		add(field, context.getResources().getString(messageResId));
	}

	public void add(EditText field, String message) {
		if (field == null) {
			return;
		}

		WeakReference<EditText> fieldRef = registerField(field);

		fieldMessages.put(fieldRef, message);
		validateFields();
	}

	private List<EditText> validateFields() {
		List<EditText> result = new ArrayList<EditText>();
		List<WeakReference<EditText>> brokenRefs = new ArrayList<WeakReference<EditText>>();

		for (Map.Entry<WeakReference<EditText>, String> entry : fieldMessages.entrySet()) {
			EditText field = entry.getKey().get();
			if (field == null) {
				brokenRefs.add(entry.getKey());
				continue;
			}

			if (StringUtils.isNullOrEmpty(field.getText().toString())) {
				// messageResId is a format string that receives the field's label as its argument.
				String errorMessage = context.getResources().getString(messageResId, entry.getValue());

				field.setError(errorMessage);
				result.add(field);
			}
			else {
				field.setError(null);
			}
		}

		for (WeakReference<EditText> ref : brokenRefs) {
			fieldMessages.remove(ref);
		}

		boolean newEmptyState = (result.size() > 0);
		// Listeners are notified only on a transition, for example from no empty fields to at
		// least one.
		if (newEmptyState != hasEmptyFields) {
			hasEmptyFields = newEmptyState;

			notifyListeners();
		}

		return result;
	}

	public boolean areEmptyFields() {
		validateFields();
		return hasEmptyFields;
	}

	public EditText getFirstEmptyField() {
		List<EditText> fields = validateFields();
		return (fields.size() > 0) ? fields.get(0) : null;
	}

	public void addListener(OnRequiredFieldStatusChangedListener listener) {
		if (listener == null) {
			return;
		}

		listeners.add(new WeakReference<OnRequiredFieldStatusChangedListener>(
			listener));
		// The new listener immediately receives the last computed state, which is not revalidated
		// first.
		listener.onRequiredFieldStatusChanged(hasEmptyFields);
	}

	private void notifyListeners() {
		List<WeakReference<OnRequiredFieldStatusChangedListener>> brokenRefs =
			new ArrayList<WeakReference<OnRequiredFieldStatusChangedListener>>();

		for (WeakReference<OnRequiredFieldStatusChangedListener> ref : listeners) {
			OnRequiredFieldStatusChangedListener listener = ref.get();

			if (listener == null) {
				brokenRefs.add(ref);
			}
			else {
				listener.onRequiredFieldStatusChanged(hasEmptyFields);
			}
		}

		listeners.removeAll(brokenRefs);
	}

	private class FieldTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			validateFields();
		}
	}
}
