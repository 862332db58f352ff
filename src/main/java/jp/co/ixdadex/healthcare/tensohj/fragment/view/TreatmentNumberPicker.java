package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * The Class TreatmentNumberPicker : number picker for Treatment screen.
 * 
 */
public final class TreatmentNumberPicker extends CustomNumberPicker {

    /**
     * Instantiates a new treatment number picker.
     * 
     * @param context the context
     */
    public TreatmentNumberPicker(Context context) {
        super(context, null);
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.co.ixdadex.healthcare.tensohj.fragment.view.CustomNumberPicker#styleEditText(android
     * .view.View)
     */
    @Override
    protected void styleEditText(View view) {
        // Views that are not EditText are left unstyled.
        if (view instanceof EditText) {
            EditText text = (EditText) view;
            float fontSize = getContext().getResources()
                    .getDimension(R.dimen.treatment_picker_mode_font_size);
            // getDimension already returns pixels, so the size is applied as px. Using sp would
            // scale it a second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            text.setTextColor(Color.BLACK);
        }
    }

    //  end class
}
