/*
 * Shows a region picker that preselects the area whose code equals the default locale's country
 * and lists area names from a string array. Clicking the preselected text or a list row compares
 * the shown text with each area's name string, saves the first match in preferences, refreshes the
 * region settings and pops the fragment. Text that matches no area does nothing.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

public class AreaSelectFragment extends BaseFragment {
    // class name
    public static final String TAG =
            AreaSelectFragment.class.getName();

    public AreaSelectFragment() {
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.area_select_layout,
                container, false);

        // The country part of the default locale is compared with each area code, and the first
        // equal code becomes the preselected area.
        String locale = Locale.getDefault().getCountry();
        RegionSettings.Area selectedArea = null;
        for (RegionSettings.Area area : RegionSettings.Area.values()) {
            if (area.code.equals(locale)) {
                selectedArea = area;
                break;
            }
        }

        TextView selectedAreaView = view.findViewById(R.id.selected_area);
        // When no area code matches, the view is left blank, disabled and without a listener, so
        // it cannot select anything.
        if (selectedArea != null) {
            selectedAreaView.setText(selectedArea.nameResId);
            selectedAreaView.setEnabled(true);
            selectedAreaView.setOnClickListener(this::onItemClick);

        } else {
            selectedAreaView.setText("");
            selectedAreaView.setEnabled(false);
            selectedAreaView.setOnClickListener(null);
        }

        // Sets the adapter for the list view.
        ListView listView = view.findViewById(R.id.area_select_list);
        // Selection works only if each string in this array equals the string of some area's
        // nameResId exactly.
        listView.setAdapter(new ArrayAdapter<>(getContext(),
                R.layout.area_select_list_item,
                R.id.item_text, getResources().getStringArray(R.array.area_select_list)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The cast requires the row's root view to be the TextView that holds the name.
                String name = ((TextView) itemView).getText().toString();
                for (RegionSettings.Area area : RegionSettings.Area.values()) {
                    if (getString(area.nameResId).equals(name)) {
                        // The area is saved before the refresh and the pop, and the break keeps
                        // the first area when two areas share a name.
                        AppPreferences.setSelectedArea(getContext(), area);
                        RegionSettings.getInstance().refreshArea(getContext());
                        popFragment();
                        break;
                    }
                }
            }
        });

        return view;
    }

    /**
     * Selects the area whose name is shown on the clicked view.
     *
     * @param view The TextView that was clicked.
     */
    private void onItemClick(View view) {
        // The matching is the same as for the list rows, so both paths save, refresh and pop in
        // the same order.
        String name = ((TextView) view).getText().toString();
        for (RegionSettings.Area area : RegionSettings.Area.values()) {
            if (getString(area.nameResId).equals(name)) {
                AppPreferences.setSelectedArea(getContext(), area);
                RegionSettings.getInstance().refreshArea(getContext());
                popFragment();
                break;
            }
        }
    }
}
