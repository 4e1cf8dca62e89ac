/*
 * Spinner adapter whose closed view shows a fixed label from a string resource above the selected
 * value, while the dropdown shows the values alone. Both constructors run init, which sets the
 * label, a gray label colour, no value colour, and the platform dropdown layout. An optional
 * TextFormatter turns items into text in both views. Without a formatter, the closed view falls
 * back to the CharSequence itself or toString, and the dropdown is left to ArrayAdapter.
 */
package com.welviro.oetouch.ui.adapters;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.holders.TitleValueHolder;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

public class LabelSpinnerAdapter<T> extends ArrayAdapter<T> {
    private int dropDownLayout;
    private TextFormatter<T> formatter;
    private LayoutInflater inflater;
    /**
     * Null means no value colour is set, so the text keeps whatever colour the layout or an
     * earlier binding gave it.
     */
    private Integer itemColor;
    private int titleColor;
    private int titleRes;

    public interface TextFormatter<T> {
        String format(T t);
    }

    private void init(Context context, int titleRes) {
        this.titleRes = titleRes;
        this.titleColor = UIUtils.getColor(context, R.color.gray_text);
        this.itemColor = null;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Goes through the override below, so dropDownLayout is recorded as well.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static LabelSpinnerAdapter<CharSequence> createFromResource(Context context, @StringRes int label, @ArrayRes int arrayId) {
        return new LabelSpinnerAdapter<>(context, label, context.getResources().getTextArray(arrayId));
    }

    public LabelSpinnerAdapter(Context context, @StringRes int labelId, T[] objects) {
        super(context, com.welviro.oetouch.R.layout.spinner_item_with_title, objects);
        init(context, labelId);
    }

    public LabelSpinnerAdapter(Context context, @StringRes int labelId, List<T> objects) {
        super(context, com.welviro.oetouch.R.layout.spinner_item_with_title, objects);
        init(context, labelId);
    }

    public void setFormatter(TextFormatter<T> formatter) {
        this.formatter = formatter;
    }

    public void setItemColor(int color) {
        this.itemColor = Integer.valueOf(color);
        // Redraws rows so the new colour shows at once; setTitleColor does not notify, so its
        // colour only appears on the next redraw.
        notifyDataSetChanged();
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
    }

    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rootView = convertView;
        if (rootView == null) {
            rootView = this.inflater.inflate(com.welviro.oetouch.R.layout.spinner_item_with_title, parent, false);
        }
        TitleValueHolder holder = TitleValueHolder.fromView(rootView);
        // The label comes from the resource given at construction, the same for every position.
        holder.titleView.setText(this.titleRes);
        holder.titleView.setTextColor(this.titleColor);
        T item = getItem(position);
        // Formatter first, then CharSequence, then toString, then empty text; for example, an
        // Integer 5 with no formatter shows "5".
        if (this.formatter != null) {
            holder.valueView.setText(this.formatter.format(item));
        } else if (item instanceof CharSequence) {
            holder.valueView.setText((CharSequence) item);
        } else if (item != null) {
            holder.valueView.setText(item.toString());
        } else {
            holder.valueView.setText("");
        }
        if (this.itemColor != null) {
            holder.valueView.setTextColor(this.itemColor.intValue());
        }
        return rootView;
    }

    /**
     * Kept so getDropDownView can inflate the same layout when it builds dropdown rows itself.
     */
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        this.dropDownLayout = resource;
    }

    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // With no formatter, ArrayAdapter's own dropdown binding is used unchanged.
        if (this.formatter == null) {
            return super.getDropDownView(position, convertView, parent);
        }
        View rootView = convertView;
        if (rootView == null) {
            rootView = this.inflater.inflate(this.dropDownLayout, parent, false);
        }
        // Only a TextView root receives text; a dropdown layout with a different root is returned
        // without being bound.
        if (rootView instanceof TextView) {
            T item = getItem(position);
            ((TextView) rootView).setText(this.formatter.format(item));
        }
        return rootView;
    }
}
