/*
 * First page of the camera setup pager. It inflates its layout and bolds the two model names
 * inside a resource string. It titles the hosting activity and, on continue, moves the pager
 * forward through the static CameraSetupFragment.self, which that fragment sets in its own
 * onCreateView.
 */
package com.evnodex.monitor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnodex.monitor.R;

/**
 * CameraSetupPage1Fragment is a page in the camera setup flow.
 */
public class CameraSetupPage1Fragment extends ACPageFragment implements View.OnClickListener {

    public static ACPageFragment newInstance() {
        return new CameraSetupPage1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_camera_setup_1, container,
                false);

        super.onCreateView(v);
        // The private onCreate overload looks up the continue button in v, so it must run after
        // inflation.
        onCreate(savedInstanceState, v);

        // show the model names in bold
        String text = getString(R.string.your_angelcare_camera__models_ac1200_or_ac1220_only_);
        int first = text.indexOf("AC1200");
        int second = text.indexOf("AC1220");
        SpannableString s = new SpannableString(text);
        // Each span covers six characters, the length of one model name: if "AC1200" starts at
        // index 20, characters 20 to 25 get the bold style.
        s.setSpan(new TextAppearanceSpan(getActivity(), R.style.boldText), first, first + 6, Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new TextAppearanceSpan(getActivity(), R.style.boldText), second, second + 6, Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) v.findViewById(R.id.TextView03)).setText(s, TextView.BufferType.SPANNABLE);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title comes from getTitle, which looks up a string resource, so the activity shows
        // the page's own heading once the page is attached.
        activity.setTitle(getTitle());
    }

    private void onCreate(Bundle savedInstanceState, View v) {
        super.onCreate(savedInstanceState);
        v.findViewById(R.id.ui_setup_continue_button).setOnClickListener(this);
    }

    @Override
    public String getTitle() {
        return getString(R.string.adding_a_camera);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.ui_setup_continue_button)
            CameraSetupFragment.self.continueClicked();
    }

}
