package com.belritor.awesomecal.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.LocalDate;

/**
 * FloatingActionMenu (layout fab_add_menu) that lists its item buttons and shows a date's day
 * number in a small badge on the top right of the menu button.
 */
public class MyFloatingActionMenu extends FloatingActionMenu {
    private static final int BADGE_RADIUS_DP = 10;

    /** The menu's own button, the only FloatingActionButton the library adds before inflation. */
    private FloatingActionButton mMenuButton;
    private String mDateText;
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FloatingActionButton)
                mMenuButton = (FloatingActionButton) getChildAt(i);
        }
        mBadgePaint.setStrokeWidth(Utils.dpToPx(1));
        mBadgeTextPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
        mBadgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mBadgeTextPaint.setTextSize(Utils.dpToPx(11));
    }

    /**
     * The item buttons in layout order, without the menu button itself.
     */
    public List<FloatingActionButton> getAllButtons() {
        List<FloatingActionButton> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton && child != mMenuButton)
                buttons.add((FloatingActionButton) child);
        }
        return buttons;
    }

    /**
     * Shows the date's day of month on the menu button; null removes it.
     */
    public void setDateOnMenuButton(LocalDate date) {
        mDateText = date == null ? null : String.format(Locale.getDefault(), "%d", date.getDayOfMonth());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDateText == null || mMenuButton == null || mMenuButton.getVisibility() != VISIBLE)
            return;
        // The library centers its icon view over the button's circle, so the circle is around it.
        View icon = getMenuIconView();
        float cx = (icon.getLeft() + icon.getRight()) / 2f;
        float cy = (icon.getTop() + icon.getBottom()) / 2f;
        float buttonRadius = Utils.dpToPx(mMenuButton.getButtonSize() == FloatingActionButton.SIZE_MINI ? 20 : 28);
        // The badge center sits on the circle's edge at 45 degrees to the top right.
        float bx = cx + buttonRadius * 0.7f;
        float by = cy - buttonRadius * 0.7f;
        // A white disc ringed in the text color stays visible on the button and on a white page.
        int badgeRadius = Utils.dpToPx(BADGE_RADIUS_DP);
        mBadgePaint.setStyle(Paint.Style.FILL);
        mBadgePaint.setColor(Color.WHITE);
        canvas.drawCircle(bx, by, badgeRadius, mBadgePaint);
        mBadgePaint.setStyle(Paint.Style.STROKE);
        mBadgePaint.setColor(mBadgeTextPaint.getColor());
        canvas.drawCircle(bx, by, badgeRadius, mBadgePaint);
        Paint.FontMetrics fm = mBadgeTextPaint.getFontMetrics();
        canvas.drawText(mDateText, bx, by - (fm.ascent + fm.descent) / 2, mBadgeTextPaint);
    }
}
