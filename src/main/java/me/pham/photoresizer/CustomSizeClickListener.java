/*
 * Handles the positive button of the custom size dialog. It parses the two text fields and raises
 * small values to a 50 x 50 floor. It saves the result under the same preference keys the dialog
 * was prefilled from, then asks SelectSizeActivity to start resizing with it.
 */
package me.pham.photoresizer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

final class CustomSizeClickListener implements DialogInterface.OnClickListener {
    final SelectSizeActivity activity;

    final EditText widthEditText;
    final EditText heightEditText;
    final SharedPreferences prefs;

    CustomSizeClickListener(SelectSizeActivity activity, EditText widthEditText, EditText heightEditText, SharedPreferences prefs) {
        this.activity = activity;
        this.widthEditText = widthEditText;
        this.heightEditText = heightEditText;
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The zero defaults mean a parse failure in either field falls through to the floor check
        // below and ends as 50 x 50.
        int widthSize = 0;
        int heightSize = 0;
        try {
            widthSize = Integer.valueOf(widthEditText.getText().toString());
            heightSize = Integer.valueOf(heightEditText.getText().toString());
        } catch (Exception e) {
            Log.i("SelectSize",
                    "Error convert custom width and height");
        }
        // Both sides are reset together, so entering 30 x 600 gives 50 x 50, not 50 x 600.
        if (widthSize < 50 || heightSize < 50) {
            widthSize = 50;
            heightSize = 50;
        }

        // save custom size
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_CUSTOM_WIDTH", widthSize);
        editor.putInt("PREF_CUSTOM_HEIGHT", heightSize);
        editor.commit();

        activity.startResize(widthSize, heightSize);
    }
}
