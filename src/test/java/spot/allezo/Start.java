/*
 * Launches MainActivity and prints its visible view tree to standard output, one indented line per
 * view, with the class, id name, text and image resource name. If an alert dialog is showing over
 * it, it also prints the dialog's title and message, presses the positive button and reports
 * whether the activity is then finishing.
 */
package spot.allezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app: MainActivity under Robolectric, the stand-in for a device here, and prints what
 * its screen shows. Run it with the README's start command; the test suite leaves it out.
 */
public class Start extends SpotTestCase {

	@Test
	public void start() {
		MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
		System.out.println("== MainActivity ==");
		print(main.getWindow().getDecorView(), "");
		// The shadow keeps the last alert dialog shown in the test even after it is dismissed, so
		// isShowing is checked too.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog over it ==");
			System.out.println(Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			System.out.println("After OK, the app is finishing: " + main.isFinishing());
		}
	}

	private void print(View view, String indent) {
		// A view that is invisible or gone is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		String line = indent + view.getClass().getSimpleName();
		// Ids of 0 or below, such as View.NO_ID, have no resource name to look up.
		if (view.getId() > 0) line += " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int res = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			if (res > 0) line += " [" + view.getResources().getResourceEntryName(res) + "]";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each level of nesting adds two spaces of indent.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}
}
