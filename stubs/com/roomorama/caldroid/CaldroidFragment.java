// Replacement for Caldroid's CaldroidFragment: the served caldroid 3.0.1 is an android.support.v4 Fragment, which the app's androidx FragmentTransaction cannot take, so this is a small month grid on androidx.
package com.roomorama.caldroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows one month, weeks starting on Sunday, with buttons (and, if enabled, a horizontal swipe)
 * for the month before and after.
 */
public class CaldroidFragment extends Fragment {

    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String ENABLE_SWIPE = "enableSwipe";
    public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
    public static final String SQUARE_TEXT_VIEW_CELL = "squareTextViewCell";

    /** The month shown, 1 to 12. */
    public int month;
    public int year;

    private boolean mEnableSwipe = true;
    private boolean mSixWeeks = true;
    private boolean mSquareCells = true;
    private TextView mTitleView;
    private LinearLayout mWeeksView;
    private CaldroidListener mListener;

    public CaldroidFragment() {
        Calendar today = Calendar.getInstance();
        month = today.get(Calendar.MONTH) + 1;
        year = today.get(Calendar.YEAR);
    }

    /**
     * The month and settings are read at once, so month and year are right before the view
     * exists.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            month = args.getInt(MONTH, month);
            year = args.getInt(YEAR, year);
            mEnableSwipe = args.getBoolean(ENABLE_SWIPE, mEnableSwipe);
            mSixWeeks = args.getBoolean(SIX_WEEKS_IN_CALENDAR, mSixWeeks);
            mSquareCells = args.getBoolean(SQUARE_TEXT_VIEW_CELL, mSquareCells);
        }
    }

    public void setCaldroidListener(CaldroidListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            month = savedInstanceState.getInt(MONTH, month);
            year = savedInstanceState.getInt(YEAR, year);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MONTH, month);
        outState.putInt(YEAR, year);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(getContext());
        previous.setText("<");
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        Button next = new Button(getContext());
        next.setText(">");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        mTitleView = new TextView(getContext());
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(previous);
        header.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        root.addView(header);

        LinearLayout weekdays = new LinearLayout(getContext());
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            weekdays.addView(cell(names[day], false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekdays);

        mWeeksView = new LinearLayout(getContext());
        mWeeksView.setOrientation(LinearLayout.VERTICAL);
        root.addView(mWeeksView);

        if (mEnableSwipe) {
            final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                        return false;
                    }
                    moveMonth(e2.getX() < e1.getX() ? 1 : -1);
                    return true;
                }
            });
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }

        showMonth();
        return root;
    }

    private void moveMonth(int step) {
        month += step;
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }
        showMonth();
        if (mListener != null) {
            mListener.onChangeMonth(month, year);
        }
    }

    private void showMonth() {
        if (mWeeksView == null) {
            return;
        }
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        mTitleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(first.getTime()));

        int leading = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        int weeks = mSixWeeks ? 6 : (leading + days + 6) / 7;
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) first.clone();
        day.add(Calendar.DAY_OF_MONTH, -leading);

        mWeeksView.removeAllViews();
        for (int week = 0; week < weeks; week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                // Date cells get no click listener, so the listener's onSelectDate is never called
                // in this stub, unlike Caldroid, which calls it with the tapped cell's date and
                // view.
                TextView cell = cell(Integer.toString(day.get(Calendar.DAY_OF_MONTH)), mSquareCells);
                if (day.get(Calendar.MONTH) != month - 1) {
                    cell.setTextColor(Color.LTGRAY);
                }
                if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            mWeeksView.addView(row);
        }
    }

    /**
     * A square cell is as tall as it is wide.
     */
    private TextView cell(String text, final boolean square) {
        TextView view = new TextView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, square ? widthMeasureSpec : heightMeasureSpec);
            }
        };
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }
}
