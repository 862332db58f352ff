package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.view.View;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Describe a class to open the treatment mode help page on click.
 *
 *
 * @see View.OnClickListener
 */
final class TreatmentStartClickListener implements View.OnClickListener
{
    /** TreatmentFragment instance. */
    final TreatmentFragment fragment;

    /**
     * Create class instance.
     *
     * @param fragment TreatmentFragment instance.
     */
    TreatmentStartClickListener(
            TreatmentFragment fragment

            )
    {
        this.fragment = fragment;
    }

    /**
     * Open the treatment mode help page.
     *
     * @param v View.
     */
    @Override
    public void onClick(View v)
    {

        // To prevent double touch.
        boolean isFastTap = AppUtils.tryGuard(true);
        // When tryGuard reports a fast tap, the click ends without opening a page, so a double
        // touch opens the help page once.
        if (isFastTap)
        {
            return;
        }

        // The URL is read from the current region settings on every click, so it follows any
        // change of area.
        fragment.openUrl(RegionSettings.getInstance().getHelpTreatmentModeUrl(fragment.getContext()));

    }

}
