/*
 * Wraps one number's row of the board: an image showing 1 to 3 marks and a text showing that
 * number's points.
 */
package app.cricket;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

public class NumberRow {
    final LinearLayout container;
    final ImageView markImage;
    final TextView scoreText;

    public NumberRow(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        this.container = linearLayout;
        this.markImage = imageView;
        this.scoreText = textView;
    }

    /**
     * Counts other than 1, 2 or 3, including 0, give resource id 0, leaving the image without a
     * drawable; PlayerScore never passes more than 3.
     */
    public void setMarks(int marks) {
        int drawable;
        if (marks != 1) {
            if (marks != 2) {
                if (marks != 3) {
                    drawable = 0;
                } else {
                    drawable = R.drawable.cricket_hits_3;
                }
            } else {
                drawable = R.drawable.cricket_hits_2;
            }
        } else {
            drawable = R.drawable.cricket_hits_1;
        }
        this.markImage.setImageResource(drawable);
    }

    public void setScoreText(int score) {
        this.scoreText.setText(Integer.toString(score));
    }
}
