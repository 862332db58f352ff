/*
 * Number picker whose edit field gets a font size from a dimension resource, a normal sans-serif
 * typeface and white text.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * 治療ナンバーピッカー。
 *
 */
public final class TreatmentNumberPicker2 extends CustomNumberPicker {

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public TreatmentNumberPicker2(final Context context) {
        // No attribute set is passed, so all styling comes from code.
        super(context, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void styleEditText(final View editView) {

        // Views that are not EditText are left unstyled.
        if (editView instanceof EditText) {
            final EditText editText = (EditText) editView;

            // テキストサイズを設定
            final float fontSize = getContext().getResources().getDimension(R.dimen.treatment_picker_mode_font_size);
            // getDimension already returns pixels, so the size is applied in PX units to avoid a
            // second scaling.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // フォントを設定
            final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            editText.setTypeface(typeface);

            // テキスト色を設定
            editText.setTextColor(Color.WHITE);

        }
    }
}
