/*
 * Builds the Help screen in code: a padded TextView holding the help string inside a ScrollView.
 * It sets the activity's toolbar title and hides the add-trip and sync menu items while it shows.
 */
package com.quasania.trip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The drawer's Help screen: a page of help text.
 */
public class AboutAppFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((TextView) getActivity().findViewById(R.id.toolbar_title)).setText("Help");
		TextView help = new TextView(getActivity());
		// Padding is in pixels, not dp.
		help.setPadding(32, 32, 32, 32);
		help.setText(R.string.help_text);
		ScrollView view = new ScrollView(getActivity());
		view.addView(help);
		// Without this call, onCreateOptionsMenu never runs and the two items stay visible.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.findItem(R.id.addnewtrip).setVisible(false);
		menu.findItem(R.id.synctrips).setVisible(false);
	}
}
