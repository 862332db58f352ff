/*
 * Recolors the NumberPicker selection divider by writing a drawable into the framework's private
 * mSelectionDivider field through reflection. It also restyles the input EditText whenever a child
 * is added. The constructor paints the divider with treatmentTimerDivider, and a later
 * setDividerColor call replaces it with tensPink using the same lookup steps. Each failure caught
 * here is logged and leaves the divider as the base class drew it. Every addView overload funnels
 * into styleEditText, so the input field gets the same size, typeface and color whichever overload
 * attaches it.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * Custom NumberPicker
 */
public class CustomNumberPicker extends NumberPicker {

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public CustomNumberPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Class<?> numberPickerFragmentClass = null;
        try {
            // The class is looked up by name. A failure only logs, and the null check below then
            // returns.
            numberPickerFragmentClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            Logger.logError("ClassNotFoundException");
        }
        if (numberPickerFragmentClass == null) {
            return;
        }

        Field mSelectionDivider = null;
        try {
            // getDeclaredField only sees fields declared on NumberPicker itself, not inherited
            // ones. If there is no field by this name, the constructor returns and the stock
            // divider stays.
            mSelectionDivider = numberPickerFragmentClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            Logger.logError("NoSuchFieldException");
        }
        if (mSelectionDivider == null) {
            return;
        }

        try {
            // The field is private, so without this the set call below would throw
            // IllegalAccessException.
            mSelectionDivider.setAccessible(true);

            // The new drawable is set on this instance only. The color is resolved from resources
            // here, so a missing color id ends in the NotFoundException branch.
            mSelectionDivider.set(this, new ColorDrawable(ContextCompat.getColor(context,
                    R.color.treatmentTimerDivider)));
        } catch (IllegalArgumentException e) {
            Logger.logError("IllegalArgumentException");
        } catch (Resources.NotFoundException e) {
            Logger.logError("NotFoundException");
        } catch (IllegalAccessException e) {
            Logger.logError("IllegalAccessException");
        }
    }

    /**
     * Adds a child and styles it if it is the input field.
     * @param child View
     */
    @Override
    public void addView (final View child) {
        // The base class attaches the child first, and only then is it styled.
        super.addView(child);

        styleEditText (child);
    }

    /**
     * Adds a child and styles it if it is the input field.
     * @param child View
     * @param index int
     * @param params ViewGroup.LayoutParams
     */
    @Override
    public void addView (final View child, final int index, final ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        styleEditText (child);
    }

    /**
     * Adds a child and styles it if it is the input field.
     * @param child View
     * @param params ViewGroup.LayoutParams
     */
    @Override
    public void addView (final View child, final ViewGroup.LayoutParams params) {
        super.addView(child, params);

        styleEditText (child);
    }

    /**
     * 区切り線の色をTENSのピンクにする
     * @param context Context
     */
    public final void setDividerColor(final Context context) {
        // Repeats the constructor's reflection path with tensPink. Calling it after construction
        // overrides the treatmentTimerDivider color set there.
        Class<?> numberPickerFragmentClass = null;
        try {
            numberPickerFragmentClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
            Logger.logError("ClassNotFoundException");
        }
        if (numberPickerFragmentClass == null) {
            return;
        }

        Field mSelectionDivider = null;
        try {
            mSelectionDivider = numberPickerFragmentClass.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            Logger.logError("NoSuchFieldException");
        }
        if (mSelectionDivider == null) {
            return;
        }

        try {
            mSelectionDivider.setAccessible(true);

            mSelectionDivider.set(this, new ColorDrawable(ContextCompat.getColor(context,
                    R.color.tensPink)));
        } catch (IllegalArgumentException e) {
            Logger.logError("IllegalArgumentException");
        } catch (Resources.NotFoundException e) {
            Logger.logError("NotFoundException");
        } catch (IllegalAccessException e) {
            Logger.logError("IllegalAccessException");
        }
    }

    /**
     * Applies the picker font size, typeface and color to the input field.
     * @param child View
     */
    protected void styleEditText(final View child) {
        // Children that are not EditText pass through untouched.
        if (child instanceof EditText) {
            EditText editText = (EditText) child;
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time, as the default sp unit would.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getContext().getResources()
                    .getDimension(R.dimen.treatment_picker_time_font_size));
            editText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            editText.setTextColor(Color.BLACK);
        }
    }

}
