package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;

/**
 * Provides a custom seekbar for use in settings screen.
 */
public class SeekBarPreference extends Preference {

    /**
     * The seekbar and label are looked up on every bind; the seekbar is set up whenever the bound
     * view differs from the previous one.
     */
    private SeekBar seekBar;

    private TextView intensityLabel;

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public SeekBarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Context
     */
    public SeekBarPreference(final Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        intensityLabel = (TextView) holder.findViewById(R.id.intensity_label);

        // SEEK BAR
        SeekBar boundSeekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        if (seekBar != boundSeekBar) {
            seekBar = boundSeekBar;
            // The stored intensity starts at 1 while progress starts at 0. For example, a stored 5
            // gives progress 4, and the label shows 5.
            int progress = AppPreferences.getMaximumIntensityValue(SeekBarPreference.this.getContext()) - 1;
            seekBar.setProgress(progress);
            intensityLabel.setText(String.valueOf(progress + 1));

            // This must come after seekBar is assigned, because setSeekBarEnabled does nothing
            // while it is null. Calls made before the first bind are lost.
            setSeekBarEnabled(AppPreferences.isMaximumIntensityEnabled(SeekBarPreference.this.getContext()));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // The value is saved only when the touch ends, as progress + 1. The label
                    // updates on every change.
                    int progress = seekBar.getProgress();
                    AppPreferences.setMaximumIntensityValue(SeekBarPreference.this.getContext(), progress + 1);
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    intensityLabel.setText(String.valueOf(progress + 1));
                }
            });
        }
    }

    /**
     * Set the seekbar control editable state.
     * @param enabled Whether or not the enter able status
     */
    public final void setSeekBarEnabled(final boolean enabled) {
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }
}
