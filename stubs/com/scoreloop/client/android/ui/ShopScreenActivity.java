// Stand-in for the Scoreloop game service's shop screen (the store is not on these machines): it
// lists the game's six items and, as a store where nothing is paid, returns without an item.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShopScreenActivity extends Activity {
	/** The extra that carries a bought item's id back to the caller. */
	public static final String GAME_ITEM_ID = "gameItemId";

	private static final String[] ITEMS = { "glassBronze", "glassSilver", "glassGold",
			"hourglassSmall", "hourglassBig", "iceSpell" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (String item : ITEMS) {
			TextView view = new TextView(this);
			view.setText(item);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			list.addView(view);
		}
		setContentView(list);
	}
}
