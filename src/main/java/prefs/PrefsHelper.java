package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's private preferences for the book editor's lists. */
public final class PrefsHelper {
    private PrefsHelper() {}

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
