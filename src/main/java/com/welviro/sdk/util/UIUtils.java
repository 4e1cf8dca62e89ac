/*
 * View and resource helpers for screens: connectUIOutlets fills annotated fields by reflection
 * from a view tree, while the other methods convert units, read theme and screen values, manage
 * focus and the soft keyboard, and apply color tints. The focus methods share clearFocus, which
 * hides the keyboard before dropping focus, and the tint methods share tintDrawable's mutated
 * copy.
 */
package com.welviro.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class UIUtils {

    /**
     * Sets every {@link UIOutlet} field of the target (and its superclasses) to the view with the
     * outlet's id under root.
     *
     * @throws IllegalStateException when a required outlet's view is missing
     */
    public static void connectUIOutlets(View root, Object target) {
        // Walking up to Object includes outlets declared in superclasses; a subclass's fields are
        // handled before its parents'.
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                UIOutlet outlet = field.getAnnotation(UIOutlet.class);
                if (outlet == null) {
                    continue;
                }
                View view = root.findViewById(outlet.value());
                // An optional outlet with a missing view is still assigned, so its field is set to
                // null.
                if (view == null && outlet.required()) {
                    throw new IllegalStateException("No view found for outlet " + type.getSimpleName() + "." + field.getName());
                }
                try {
                    // setAccessible lets private fields be written; a field whose type can't hold
                    // the found view makes set throw IllegalArgumentException, which is not
                    // caught.
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static void connectUIOutlets(Activity activity) {
        // The decor view only holds the content after setContentView, so call this afterwards.
        connectUIOutlets(activity.getWindow().getDecorView(), activity);
    }

    public static int dpToPixels(int dp, Context context) {
        // Density-scaled and rounded, e.g. 16 dp at density 2.0 gives 32 pixels and 1 dp at 1.5
        // gives 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getThemeDimension(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows a reference to its final value before the dimension is
        // converted to pixels.
        context.getTheme().resolveAttribute(attr, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getAppVersion(Context context) {
        return AppUtils.appVersion(context).name;
    }

    public static int getColor(Context context, @ColorRes int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static String getText(TextView view) {
        return view.getText().toString();
    }

    /**
     * The zero string when count is 0, else the plural for count; both are formatted with args.
     */
    public static String getQuantityString(Resources res, @PluralsRes int pluralsId, @StringRes int zeroId,
                                           int count, Object... args) {
        // The zero string replaces the plural only for exactly 0; args go to whichever is chosen,
        // so they must suit both formats.
        return count == 0 ? res.getString(zeroId, args) : res.getQuantityString(pluralsId, count, args);
    }

    /**
     * True for the IME search action or a hardware Enter press.
     */
    public static boolean isSearchAction(int actionId, KeyEvent event) {
        // Requiring ACTION_DOWN counts a hardware Enter press once rather than again on its
        // release.
        return actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    /**
     * Focuses the view and shows the keyboard for it.
     */
    public static void requestFocus(View view, Context context) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view is focused first because the keyboard attaches to the focused view;
            // SHOW_IMPLICIT marks the request as not explicitly made by the user.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard and takes the focus from the view.
     */
    public static void clearFocus(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token identifies the view's window; flags 0 hide the keyboard however it
            // was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    public static void clearFocusIfActive(Context context, View... views) {
        for (View view : views) {
            // Only views that hold or contain the focus are touched; null entries are skipped.
            if (view != null && view.hasFocus()) {
                clearFocus(view, context);
            }
        }
    }

    public static void hideKeyboard(Fragment fragment) {
        Activity activity = fragment.getActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        // Falls back to the fragment's root view when the activity is gone or nothing has focus;
        // with neither there is nothing to do.
        if (focus == null) {
            focus = fragment.getView();
        }
        if (focus != null) {
            clearFocus(focus, focus.getContext());
        }
    }

    /**
     * A tinted copy of the drawable.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, @ColorRes int colorId) {
        // mutate gives the wrapped drawable its own state, so the tint doesn't spread to other
        // users of the same resource.
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, getColor(context, colorId));
        return tinted;
    }

    public static void tintIcon(Context context, MenuItem item, @ColorRes int colorId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            item.setIcon(tintDrawable(context, icon, colorId));
        }
    }

    public static void tintIcon(Context context, ImageView view, @ColorRes int colorId) {
        // Sets the tint list on the view instead of changing the drawable, so clearTint can undo
        // it.
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(getColor(context, colorId)));
    }

    public static void clearTint(ImageView view) {
        ImageViewCompat.setImageTintList(view, null);
    }

    public static void tintCompoundDrawables(Context context, TextView view, @ColorRes int colorId) {
        Drawable[] drawables = view.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                drawables[i] = tintDrawable(context, drawables[i], colorId);
            }
        }
        // The array holds the left, top, right and bottom drawables; writing all four back keeps
        // the untouched ones in place.
        view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
