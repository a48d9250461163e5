/*
 * Reports a tapped row of a profile list by taking that row's name from activity.adapter and
 * passing it to activity.onProfileSelected.
 */
package com.zalvevik.gba.settings;

import android.view.View;
import android.widget.AdapterView;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {

	final ProfileListActivity activity;

	ProfileItemClickListener(ProfileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView list, View view, int position, long id) {
		activity.onProfileSelected((String) activity.adapter.getItem(position));
	}

}
