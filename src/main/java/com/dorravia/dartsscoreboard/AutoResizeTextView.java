/*
 * Shrinks the view's text so it fits inside the measured view, less its padding and fixed margins,
 * choosing a size between 20 px and the size last requested through setTextSize. Each change to
 * the text, size, line limit or single-line mode calls resizeText. That method measures the space
 * and asks findMaxFittingSize for a size, which it takes from a cache keyed by text length or gets
 * from binarySearchSize probing with sizeTester. The tester lays text out on a separate copy of
 * the paint, so probing leaves the view's own paint alone.
 */
package com.dorravia.dartsscoreboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {
    private interface SizeTester {
        // Returns -1 if the text fits the available space at the given size, 1 otherwise
        int testSize(int size, RectF availableSpace);
    }

    private final RectF textBounds = new RectF();

    /**
     * Copy of the view's paint used only for probe measurements, so the setTextSize calls made
     * during the search do not touch the drawn text.
     */
    private TextPaint textPaint;

    /**
     * Largest size the search may pick, in pixels, set by either setTextSize override or taken
     * from the view in init.
     */
    private float textSize;
    private float lineSpacingMult = 1.0f;
    private float lineSpacingAdd = 0.0f;

    /**
     * Stays false until init runs, so resizeText returns early for calls made while the superclass
     * constructor is still running.
     */
    private boolean initialized;

    /**
     * Line limit seen by the tester: -1 means no limit, and 1 selects the single-line measuring
     * path.
     */
    private int maxLines;

    private boolean sizeCacheEnabled = true;
    private int availableWidth;
    private RectF availableRect;
    /**
     * Maps text length to the fitted size; a stored 0 reads as absent, which matches
     * SparseIntArray's default for missing keys.
     */
    private SparseIntArray sizeCache;

    private final SizeTester sizeTester = new SizeTester() {
        @Override
        public int testSize(int suggestedSize, RectF availableSpace) {
            // Sets the probe size first, because every measurement below uses it.
            textPaint.setTextSize(suggestedSize);

            int height, width = -1;
            String text = getText().toString();
            // Single line: height is one line's font spacing and width is the full unwrapped text
            // width, so wrapping is never considered.
            if (getMaxLines() == 1) {
                textBounds.bottom = textPaint.getFontSpacing();
                textBounds.right = textPaint.measureText(text);
            } else {
                if (availableWidth < 0) return 1;
                // Wraps the text at the available width; the final true includes font padding in
                // the height.
                StaticLayout result = new StaticLayout(text, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, true);

                // More lines than the limit counts as too big even when the height would fit.
                if (getMaxLines() != -1 && result.getLineCount() > getMaxLines()) {
                    return 1;
                }

                height = result.getHeight();
                // Width is the widest laid-out line rather than the wrap width, so short text gets
                // a narrow bound.
                for (int i = 0; i < result.getLineCount(); i++) {
                    if (width < result.getLineWidth(i)) {
                        width = (int) result.getLineWidth(i);
                    }
                }

                textBounds.bottom = height;
                textBounds.right = width;
            }

            // availableRect keeps left and top at 0, so moving the bounds to the origin reduces
            // contains to comparing width and height; a 280 by 60 bound fits a 300 by 80 space and
            // returns -1.
            textBounds.offsetTo(0, 0);
            return availableSpace.contains(textBounds) ? -1 : 1;
        }
    };

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    private void refitText() {
        resizeText(getText().toString());
    }

    private void resizeText(String text) {
        if (!initialized) {
            return;
        }

        // Usable height excludes compound padding and a further 10 px, and usable width below
        // loses a further 20 px.
        int targetHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        targetHeight -= 10;
        int targetWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int minSize = 20;
        int maxSize = (int) textSize;

        targetWidth -= 20;
        availableWidth = targetWidth;
        // With no positive width, such as a measured width of 0 before layout, the current size is
        // left as it is.
        if (availableWidth <= 0) {
            return;
        }

        availableRect.right = availableWidth;
        availableRect.bottom = targetHeight;
        // Uses the superclass setter in pixels so this class's override does not overwrite
        // textSize, clear the cache or refit again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                findMaxFittingSize(minSize, maxSize, sizeTester, availableRect)
        );
    }

    /**
     * Searches sizes from min to max - 1, so max itself is never tested. On a fit lastBest takes
     * lo before lo moves past mid; on a miss it takes the new hi. With min 20, max 24, 22 fitting
     * and 23 not: mid 21 fits (lastBest 20, lo 22), mid 22 fits (lastBest 22, lo 23), mid 23
     * misses (hi 22, lastBest 22), so 22 is returned.
     */
    private static int binarySearchSize(int min, int max, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = min;
        int lo = min;
        int hi = max - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.testSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    private int findMaxFittingSize(int min, int max, SizeTester sizeTester, RectF availableSpace) {
        if (!sizeCacheEnabled) {
            return binarySearchSize(min, max, sizeTester, availableSpace);
        }
        final String text = getText().toString();
        // Different strings of the same length share one cache entry. The cache is cleared only on
        // view size, text size or line limit changes.
        final int key = text == null ? 0 : text.length();
        // A hit returns the stored size without running the tester.
        int size = sizeCache.get(key);
        if (size != 0) {
            return size;
        }
        size = binarySearchSize(min, max, sizeTester, availableSpace);
        sizeCache.put(key, size);
        return size;
    }

    private void init() {
        textPaint = new TextPaint(getPaint());
        textSize = getTextSize();

        availableRect = new RectF();
        sizeCache = new SparseIntArray();

        // maxLines is still 0 here when no line setter ran first; -1 marks no limit.
        if (maxLines == 0) {
            maxLines = -1;
        }

        initialized = true;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        // sizeCache is null until init, so the clear is guarded; refitText itself does nothing
        // before init.
        if (initialized) sizeCache.clear();
        refitText();
    }

    @Override
    public void setTextSize(float size) {
        // As in TextView, the value is in scaled pixels; it is converted to pixels for the fit.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        // Cached sizes were bounded by the old maximum, so they are dropped before refitting.
        sizeCache.clear();
        resizeText(getText().toString());
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        maxLines = singleLine ? 1 : -1;
        if (initialized) sizeCache.clear();
        refitText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        final Context c = getContext();
        Resources r;

        // Without a context, system resources supply the display metrics for the unit conversion.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        resizeText(getText().toString());
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The cache is cleared on every call, but the refit runs only when a dimension actually
        // changed.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the tester's layouts only; the cache is kept and no refit runs, so the new
        // spacing applies from the next refit.
        lineSpacingMult = mult;
        lineSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // setLines fixes the line count, so the same count becomes the tester's limit.
        maxLines = lines;
        if (initialized) sizeCache.clear();
        refitText();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        if (initialized) sizeCache.clear();
        refitText();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Refits right after the text is set; onTextChanged also refits on edits.
        resizeText(getText().toString());
    }
}
