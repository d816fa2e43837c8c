/*
 * Renders one day of a calendar list: a day-number and weekday header, a month banner on the first
 * of the month, and a RecyclerView listing that day's events, to-dos and notes merged into one
 * sorted list. onFinishInflate must run before anything else, because it caches the child views
 * and their default text colors. After that, setContents builds mContents, setDate fills the
 * header, and refresh installs a new inner adapter that reads mContents and mDate while binding.
 * The inner adapter picks a cell layout for each item's class and binds it, and when a touch on a
 * cell is released it reports that item to mItemClickListener.
 */
package com.belritor.awesomecal.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.JulianFields;

public class DayViewContent extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = DayViewContent.class.getCanonicalName();

    /**
     * Full month name plus four-digit year, shown in the banner only on the first day of a month.
     */
    private static final String monthLabelPattern = "MMMM yyyy";

    /**
     * Set by setDate; bindEvent compares its Julian day number with an event's startDay and
     * endDay, so it must be set before the inner adapter binds.
     */
    private LocalDate mDate;

    /**
     * Merged, sorted items from setContents; inner adapter positions index straight into this
     * list, so it must be filled before refresh is called.
     */
    List<Object> mContents;

    private RecyclerView mRecyclerView;
    private TextView mTitleView;

    private TextView mDayTextView;
    /**
     * Layout's original color, captured in onFinishInflate and restored by setDate for ordinary
     * days, since today and Sunday overwrite the colors of a reused view.
     */
    private int mDayTextColor;
    private TextView mWeekDayTextView;
    private int mWeekDayTextColor;

    /**
     * Read when cells are created: if it is null at that moment, those cells get no touch listener
     * and report no selections.
     */
    OnItemClickListener mItemClickListener;

    /**
     * Receives the item whose cell was touched and released, along with the day view that holds
     * it.
     */
    public interface OnItemClickListener {
        void onEventSelected(DayViewContent dayContent, CalendarEvent event);
        void onTodoSelected(DayViewContent dayContent, ToDo todo);
        void onNoteSelected(DayViewContent dayContent, Note note);
    }

    public DayViewContent(Context context) {
        this(context, null);
    }


    public DayViewContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    LocalDate getDate() {
        return mDate;
    }
    /**
     * Needs the child views cached by onFinishInflate. Every visual property is set on both
     * branches because the same view is rebound to different dates.
     */
    void setDate(LocalDate date) {
        mDate = date;

        //calc month name
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(monthLabelPattern);
        String dateText = date.format(formatter);
        mTitleView.setText(dateText);

        //init dayTextView
        int dayOfMonth = date.getDayOfMonth();
        // Formats the day of month with the default locale, so locales with other digit shapes
        // show their own digits.
        mDayTextView.setText(String.format(Locale.getDefault(), "%d", dayOfMonth));

        //init weekDayTextView
        DayOfWeek dow = date.getDayOfWeek();
        String dowStr = dow.getDisplayName(TextStyle.SHORT, Locale.getDefault()); // sun, mon, ...
        // Short weekday name in the default locale, uppercased for the header.
        mWeekDayTextView.setText(dowStr.toUpperCase());

        if(dayOfMonth == 1) { //FIRST DAY OF MONTH.
            mTitleView.setVisibility(VISIBLE);
            // Alpha 25 out of 255 gives a faint tint (about 10% opacity) of the primary dark color
            // behind the banner.
            int colorArgb = ColorUtils.setAlphaComponent(this.getResources().getColor(R.color.colorPrimaryDark), 25);
            mTitleView.setBackgroundColor(colorArgb);
        } else {
            mTitleView.setVisibility(GONE);
        }

        LinearLayout dayHolderLayout = this.findViewById(R.id.daycontent_day_holder);
        // Compares only the calendar date against the device clock's current day; time of day
        // plays no part.
        if(LocalDate.now().isEqual(date)) { //Today.
            int strokeColor = this.getResources().getColor(R.color.colorPrimaryDark);
            int fillColor = this.getResources().getColor(R.color.colorPrimary);

            GradientDrawable c = new GradientDrawable();
            c.setShape(GradientDrawable.OVAL);
            // One dp converted to pixels so the circle's outline has the same physical width on
            // every screen density.
            c.setStroke(Utils.dpToPx(1), strokeColor);
            c.setColor(fillColor);
            // setBackground exists from API 16; older devices fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dayHolderLayout.setBackground(c);
            } else {
                dayHolderLayout.setBackgroundDrawable(c);
            }

            mDayTextView.setTextColor(Color.WHITE);
            mWeekDayTextView.setTextColor(Color.LTGRAY);

        } else {
            // Clearing the background is needed so a reused view does not keep the circle drawn
            // for today.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dayHolderLayout.setBackground(null);
            } else {
                dayHolderLayout.setBackgroundDrawable(null);
            }

            //set color for sunday
            if(date.getDayOfWeek() == DayOfWeek.SUNDAY) {
                mDayTextView.setTextColor(Color.RED);
                mWeekDayTextView.setTextColor(Color.RED);
            } else {
                mDayTextView.setTextColor(mDayTextColor);
                mWeekDayTextView.setTextColor(mWeekDayTextColor);
            }
        }
    }

    /**
     * Null lists count as empty. Items are ordered by start day, then start minute, then title.
     * For example, an event at 540 (9:00), a to-do at 600 and a note on the same day come out in
     * that order.
     */
    void setContents(List<CalendarEvent> events, List<ToDo> todos, List<Note> notes) {
        List<Object> objects = new ArrayList<>();
        if(events != null) objects.addAll(events);
        if(todos != null) objects.addAll(todos);
        if(notes != null) objects.addAll(notes);

        Collections.sort(objects, (lhs, rhs) -> {
            int lsd = 0;
            int lst = 0;
            String ltt = null;
            if(lhs.getClass() == CalendarEvent.class) {
                CalendarEvent calendarEvent = (CalendarEvent)lhs;
                lsd = calendarEvent.startDay;
                lst = calendarEvent.startTime;
                ltt = calendarEvent.title;
            } else if(lhs.getClass() == ToDo.class) {
                ToDo todo = (ToDo) lhs;
                lsd = todo.getStartDay();
                lst = todo.getStartTime();
                ltt = todo.title;
            } else {
                Note note = (Note) lhs;
                lsd = note.noteDay;
                ltt = note.title;
                // Notes carry no time, so they get 1439, the last minute of the day, which places
                // them after timed items on the same day.
                lst = 24*60 -1;
            }

            int rsd = 0;
            int rst = 0;
            String rtt = null;
            if(rhs.getClass() == CalendarEvent.class) {
                CalendarEvent calendarEvent = (CalendarEvent) rhs;
                rsd = calendarEvent.startDay;
                rst = calendarEvent.startTime;
                rtt = calendarEvent.title;
            } else if(rhs.getClass() == ToDo.class) {
                ToDo todo = (ToDo) rhs;
                rsd = todo.getStartDay();
                rst = todo.getStartTime();
                rtt = todo.title;
            } else {
                Note note = (Note) rhs;
                rsd = note.noteDay;
                rtt = note.title;
                rst = 24*60 -1;
            }

            // Explicit three-way results for day and minute; the day decides first, and the minute
            // only matters when the days are equal.
            int dateComparison = lsd < rsd ? -1 : ((lsd == rsd) ? 0 : 1);
            int timeComparison = lst < rst ? -1 : ((lst == rst) ? 0 : 1);

            if(dateComparison != 0) return dateComparison;
            if(timeComparison != 0) return timeComparison;
            // Remaining ties are broken by the titles' natural String order, which is
            // case-sensitive.
            return ltt.compareTo(rtt);
        });

        mContents = objects;
    }

    /**
     * Each view lookup is guarded by a null check, so a repeated call does not replace the cached
     * views or the recorded default colors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(mRecyclerView == null) {
            mRecyclerView = this.findViewById(R.id.daycontent_recyclerview);

            // use a linear layout manager
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        }

        if(mTitleView == null) {
            mTitleView = this.findViewById(R.id.daycontent_textview);
        }

        if(mDayTextView == null) {
            mDayTextView = this.findViewById(R.id.daycontent_day_textview);
            // Records the color set in the layout before setDate has changed it.
            mDayTextColor = mDayTextView.getCurrentTextColor();
        }

        if(mWeekDayTextView == null) {
            mWeekDayTextView = this.findViewById(R.id.daycontent_weekday_textview);
            mWeekDayTextColor = mWeekDayTextView.getCurrentTextColor();
        }
    }

    //data is up to date, just refresh view.
    void refresh() {
        // A new adapter forces the RecyclerView to rebind every cell from the current mContents
        // and mDate.
        mRecyclerView.setAdapter(new MyAdapter());
    }


    /**
     * Tints every compound drawable of the TextView with SRC_IN, so an icon takes the given color
     * while keeping its own shape.
     */
    private static void SetTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Binds mContents entries to cells. Events use the event cell layout; to-dos and notes share
     * the to-do cell layout.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View v) {
                super(v);
            }
        }

        /**
         * Item types returned by getItemViewType; -1 marks an item whose class is none of the
         * three.
         */
        final int UNKNOW_VIEW = -1;
        final int EVENT_VIEW = 0;
        final int TODO_VIEW = 1;
        final int NOTE_VIEW = 2;


        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null;

            //각 아이템 뷰를 생성한다
            if(viewType == EVENT_VIEW) {
                view = inflater.inflate(R.layout.dayview_content_event_cell, parent, false);
            } else {
                view = inflater.inflate(R.layout.dayview_content_todo_cell, parent, false);
            }

            //각 아이템 뷰안의 일부 뷰에 대해 컬러링 지정
            if(viewType == EVENT_VIEW) {
                // Gives the note and location icons the same color as their text.
                TextView txtView = view.findViewById(R.id.daycontent_event_cell_note);
                SetTextViewDrawableColor(txtView, txtView.getCurrentTextColor());

                txtView = view.findViewById(R.id.daycontent_event_cell_location);
                SetTextViewDrawableColor(txtView, txtView.getCurrentTextColor());
            }

            final View cell = view;
            View.OnTouchListener itemTouchListener = (v, event) -> {
                // The cast requires the cell layout's background to be a TransitionDrawable.
                final TransitionDrawable transition = (TransitionDrawable) cell.getBackground();
                int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // Start the transition
                        transition.startTransition(350);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        transition.reverseTransition(350);
                        // Only a release reports a selection; cancel and outside touches just undo
                        // the highlight.
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            // The adapter position is looked up from the touched view at release
                            // time, so it still matches mContents if cells have been reused.
                            int pos = mRecyclerView.getChildAdapterPosition(v);

                            int itemViewType = getItemViewType(pos);
                            Object content = mContents.get(pos);
                            switch (itemViewType) {
                                case EVENT_VIEW:
                                    mItemClickListener.onEventSelected(DayViewContent.this, (CalendarEvent) content);
                                    break;
                                case TODO_VIEW:
                                    mItemClickListener.onTodoSelected(DayViewContent.this, (ToDo) content);
                                    break;
                                case NOTE_VIEW:
                                    mItemClickListener.onNoteSelected(DayViewContent.this, (Note) content);
                                    break;
                                default:
                                    android.util.Log.d(TAG, "unknown view type found!!!!!!!!");
                            }
                        }
                        // Returning true consumes the whole gesture, so performClick is called by
                        // hand to keep standard click handling and accessibility working.
                        cell.performClick();
                        break;
                    default:
                }
                return true;
            };

            // The touch listener is attached only if a click listener is set when the cell is
            // created.
            if(mItemClickListener != null) {
                view.setOnTouchListener(itemTouchListener);
            }

            return new MyAdapter.ViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Chooses the type by the item's exact class.
            Object content = mContents.get(position);
            if(content.getClass() == CalendarEvent.class) {
                return EVENT_VIEW;
            } else  if(content.getClass() == ToDo.class) {
                return TODO_VIEW;
            } else  if(content.getClass() == Note.class) {
                return NOTE_VIEW;
            } else {
                return UNKNOW_VIEW;
            }
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            // - replace the contents of the view with that element
            Object content = mContents.get(position);

            int viewType = getItemViewType(position);
            switch (viewType) {
                case EVENT_VIEW:
                    bindEvent(holder, (CalendarEvent)content);
                    break;
                case TODO_VIEW:
                    bindTodo(holder, (ToDo)content);
                    break;
                case NOTE_VIEW:
                    bindNote(holder, (Note)content);
                    break;
                default:
                    android.util.Log.d(TAG, "unknown view type found!!!!!!!!");
            }
        }

        /**
         * Every optional field is hidden or shown on each bind, because a reused cell may still
         * hold an earlier event's state.
         */
        private void bindEvent(ViewHolder holder, CalendarEvent event) {
            // - replace the contents of the view with that element
            View view = holder.itemView;
            TextView titleView = view.findViewById(R.id.daycontent_event_cell_title);
            titleView.setText(event.title);

            TextView locationTextView = view.findViewById(R.id.daycontent_event_cell_location);
            // A null or empty location hides the row instead of showing an empty line.
            if(event.location == null || event.location.length() == 0) {
                locationTextView.setVisibility(GONE);
            } else {
                locationTextView.setText(event.location);
                locationTextView.setVisibility(VISIBLE);
            }

            TextView descTextView = view.findViewById(R.id.daycontent_event_cell_note);
            if(event.description == null || event.description.length() == 0) {
                descTextView.setVisibility(GONE);
            } else {
                descTextView.setText(event.description);
                descTextView.setVisibility(VISIBLE);
            }

            TextView timeTextView = view.findViewById(R.id.daycontent_event_cell_time);
            if(event.allDay) {
                timeTextView.setVisibility(GONE);
            } else {
                // A recycled cell may have hidden the time for an earlier event.
                timeTextView.setVisibility(VISIBLE);
                // startTime and endTime are minutes since midnight: for example, 570 gives hour 9,
                // minute 30.
                int startHour   = event.startTime / 60;
                int startMinute = event.startTime - startHour*60;
                int endHour     = event.endTime / 60;
                int endMinute   = event.endTime - endHour*60;
                // An end at or past 1440 becomes 23:59, because LocalTime.of accepts hours 0 to 23
                // only.
                if(event.endTime >= 24*60) {
                    endHour   = 24 -1;
                    endMinute = 60 -1;
                }
                LocalTime startTime = LocalTime.of(startHour, startMinute);
                LocalTime endTime = LocalTime.of(endHour, endMinute);
                // A single-day event shows its start time only.
                if(event.startDay == event.endDay) {
                    timeTextView.setText(startTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));
                } else {
                    // For a multi-day event: the first day shows the start time, the last day
                    // shows "~ end time", and any day in between hides the time.
                    long day = mDate.getLong(JulianFields.JULIAN_DAY);
                    if(day == event.startDay) {
                        timeTextView.setText(startTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));
                    } else if(day == event.endDay) {
                        timeTextView.setText(String.format("~ %s", endTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))));
                    } else {
                        timeTextView.setVisibility(GONE);
                    }
                }
            }


            ImageView colorImageView = view.findViewById(R.id.daycontent_event_cell_colorcircle);
            // Top-to-bottom gradient from a lighter shade to the event color, drawn as an oval.
            int colors[] = new int[] {Utils.getLightenColor(event.color), event.color};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT); //선형으로
            gradient.setShape(GradientDrawable.OVAL);
            // The outline width is 1 raw pixel, not converted from dp.
            gradient.setStroke(1, Utils.getDarkenColor(event.color));
            colorImageView.setImageDrawable(gradient);
        }

        /**
         * To-do cells never show a detail line, and the time always comes from getStartTime in
         * minutes since midnight.
         */
        private void bindTodo(ViewHolder holder, ToDo todo) {
            // - replace the contents of the view with that element
            View view = holder.itemView;

            TextView titleView = view.findViewById(R.id.daycontent_todo_cell_title);
            titleView.setText(todo.title);

            TextView detailTextView = view.findViewById(R.id.daycontent_todo_cell_detail);
            detailTextView.setVisibility(GONE);

            TextView timeTextView = view.findViewById(R.id.daycontent_todo_cell_time);
            int hour = todo.getStartTime() / 60;
            int minute = todo.getStartTime() - hour*60;
            LocalTime lt = LocalTime.of(hour, minute);
            timeTextView.setText(lt.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));

            ImageView todoStatusImageView = view.findViewById(R.id.daycontent_todo_cell_colorcircle);
            // Strike-through is set for completed items and cleared otherwise, leaving the other
            // paint flags unchanged, because cells are reused.
            if(todo.completed) {
                todoStatusImageView.setImageResource(R.drawable.ic_todo_checked_icon);
                int paintFlags = titleView.getPaintFlags();
                paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
                titleView.setPaintFlags(paintFlags);
            } else {
                todoStatusImageView.setImageResource(R.drawable.ic_todo_unchecked_icon);
                int paintFlags = titleView.getPaintFlags();
                paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
                titleView.setPaintFlags(paintFlags);
            }
        }

        /**
         * Uses the to-do cell's views; the time is always hidden and the status icon becomes the
         * note icon.
         */
        private void bindNote(ViewHolder holder, Note note) {
            // - replace the contents of the view with that element
            View view = holder.itemView;

            TextView titleView = view.findViewById(R.id.daycontent_todo_cell_title);
            titleView.setText(note.title);

            TextView detailTextView = view.findViewById(R.id.daycontent_todo_cell_detail);
            // A null or empty body hides the detail line.
            if(note.body == null || note.body.length() == 0) {
                detailTextView.setVisibility(GONE);
            } else {
                detailTextView.setText(note.body);
                detailTextView.setVisibility(VISIBLE);
            }

            TextView timeTextView = view.findViewById(R.id.daycontent_todo_cell_time);
            timeTextView.setVisibility(GONE);

            ImageView todoStatusImageView = view.findViewById(R.id.daycontent_todo_cell_colorcircle);
            todoStatusImageView.setImageResource(R.drawable.ic_note_icon);
        }

        @Override
        public int getItemCount() {
            return mContents.size();
        }
    }

}
