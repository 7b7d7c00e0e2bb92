/*
 * A rating bar with just the constructor that layout inflation uses, so the rate dialog's XML can
 * declare it.
 */
package evritra.arts.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/*
 * Звёзды оценки в rate_dialog
 * */
public class RatingView extends AppCompatRatingBar {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
