// Stand-in for the Toasty library (no registry here serves it): a plain Toast with the message
// and duration given.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Unlike real Toasty, no icon or colour styling.
 */
public class Toasty {
    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
