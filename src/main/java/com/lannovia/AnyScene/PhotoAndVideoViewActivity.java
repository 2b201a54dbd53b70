/*
 * Lists each database row of the camera whose UID arrives as dev_uid, as the file name followed by
 * its time, in the order getSnapshots returns them.
 */
package com.lannovia.AnyScene;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the photos and recordings that the database holds for the camera dev_uid.
 */
public class PhotoAndVideoViewActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> rows = new ArrayList<String>();
		for (String[] row : new DatabaseManager(this).getSnapshots(getIntent().getStringExtra("dev_uid")))
			rows.add(new File(row[0]).getName() + "  " + row[1]);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
