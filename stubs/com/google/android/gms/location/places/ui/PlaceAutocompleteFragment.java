// Stand-in for Google Places autocomplete (play-services-places, not served here): plain stand-in, written from the app's callers.
// No search service is called: the fragment shows its search button, input and clear button (ids
// place_autocomplete_search_button / _search_input / _clear_button, looked up by name in the app's resources; the buttons
// show the platform's search and clear icons) and
// reports the place that choosePlace (the user's pick; a test or the UI calls it) is given.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.location.places.Place;

public class PlaceAutocompleteFragment extends Fragment {
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.addView(icon(withId(new AppCompatImageButton(context), "place_autocomplete_search_button"), android.R.drawable.ic_menu_search));
        AppCompatEditText input = withId(new AppCompatEditText(context), "place_autocomplete_search_input");
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View clear = icon(withId(new AppCompatImageButton(context), "place_autocomplete_clear_button"), android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> input.setText(""));
        layout.addView(clear);
        return layout;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** The user picks this place from the suggestions: the listener gets it. */
    public void choosePlace(Place place) {
        if (listener != null) listener.onPlaceSelected(place);
    }

    /** The widget's buttons are borderless icons: the platform's search and clear. */
    private AppCompatImageButton icon(AppCompatImageButton button, int image) {
        button.setImageResource(image);
        button.setBackground(null);
        return button;
    }

    private <V extends View> V withId(V view, String name) {
        Context context = view.getContext();
        view.setId(context.getResources().getIdentifier(name, "id", context.getPackageName()));
        return view;
    }
}
