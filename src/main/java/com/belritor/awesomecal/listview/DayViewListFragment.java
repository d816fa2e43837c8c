/*
 * Shows a vertically scrolling list of days and serves as the list adapter's data source for
 * calendar-provider events and for Firestore-backed to-dos and notes. onCreate picks the start day
 * from saved state or from the arguments, both stored as a Julian day number, and builds the
 * adapter once. onCreateView builds the date-picker title, the RecyclerView and the add menu.
 * onViewCreated and onActivityCreated then attach the adapter, register the observers, scroll to
 * the current day and enable event loading. mShouldLoad gates provider queries, while mToDos and
 * mNotes are replaced wholesale by snapshot listeners. Each change calls notifyDataSetChanged, so
 * the adapter asks getCalendarEvents, getTodos and getNotes again.
 */
package com.belritor.awesomecal.listview;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.belritor.awesomecal.MainActivity;
import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.CalendarDataSource;
import com.belritor.awesomecal.datamodel.CalendarDelegate;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.utils.ActionBarTitleView;
import com.belritor.awesomecal.utils.MyFloatingActionMenu;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.JulianFields;

// A fragment that implements AwesomeCal's day view mode as a scrolling list of days.
public class DayViewListFragment extends Fragment implements CalendarDataSource {

    private static final String TAG = DayViewListFragment.class.getCanonicalName();
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentDate as a Julian day number;
     * onCreate reads it back before looking at the arguments.
     */
    private static final String SAVE_KEY_LAST_BROWSING_DATE = "last_browsing_date";
    /**
     * Milliseconds that onActivityCreated waits before the first event load, used only when
     * delayInitialLoading is true.
     */
    private static final int DEFAULT_EVENT_LOADING_DELAY = 400;

    /**
     * Orders provider rows by start day, then start minute, then title, so events within a day
     * arrive in time order.
     */
    static final String INSTANCES_SORT_ORDER = "startDay,startMinute,title";

    /**
     * Selection that keeps only instances from calendars flagged as visible.
     */
    static final String WHERE_CALENDARS_VISIBLE = "visible=1";

    /**
     * UID of the user whose Firestore collections are currently observed; lets
     * mFirebaseDataListenerRegister skip re-registering for the same user and is cleared in
     * onDestroyView so the next view registers afresh.
     */
    private String mListeningUser;

    /**
     * Listener handles kept so they can be removed on a user switch and in onDestroyView.
     */
    private com.google.firebase.firestore.ListenerRegistration mTodoRegistration;
    private com.google.firebase.firestore.ListenerRegistration mNoteRegistration;

    /**
     * Latest complete snapshot of the user's to-dos; null until the first snapshot arrives, during
     * which getTodos returns null.
     */
    private List<ToDo> mToDos;
    private List<Note> mNotes;

    private LocalDate mCurrentDate;
    private OnDayChangeListener mDayChangeListener;

    private ActionBarTitleView mActionBarTitleView;
    /**
     * When true, the first event load is posted with DEFAULT_EVENT_LOADING_DELAY instead of
     * running at once, and onDetach cancels that post.
     */
    private boolean delayInitialLoading = false;

    /**
     * Bound to the thread that constructs the fragment; it runs the midnight updater and the
     * deferred smooth-scroll job.
     */
    private Handler mHandler = new Handler();
    private CalendarEventObserver mCalendarEventObserver = new CalendarEventObserver();
    /**
     * Gates getCalendarEvents. It starts false and is only ever set to true: by the initial
     * loading runnable, by a provider change or by the permission broadcast.
     */
    private volatile boolean mShouldLoad = false;
    /**
     * Lets a delayed initial load that fires after onDetach skip touching the adapter.
     */
    private boolean mIsDetached;
    private RecyclerView mRecyclerView;
    private DayViewListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Default time-zone ID captured in onPause; it stays null until the first pause, so the first
     * onResume skips the to-do refresh.
     */
    private String _oldTimeZone;

    // Fab menu

    MyFloatingActionMenu mFabMenu;

    /**
     * Enables provider queries, then notifies the adapter so every bound day asks for its events
     * again; it does nothing once detached.
     */
    Runnable mInitialEventLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsDetached) {
                mShouldLoad = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs once on resume, then re-posts itself to fire at the next local midnight so the list
     * redraws when the date rolls over; onPause removes it to break the chain.
     */
    protected Runnable mTodayUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedule for the next midnight so that "today" stays current
            LocalDateTime tomorrowDay = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.of(0, 0));
            LocalDateTime now = LocalDateTime.now();


            // Delay in epoch milliseconds between now and the coming midnight, both resolved in
            // the default zone; at 23:30 it is 30 × 60 × 1000 = 1,800,000.
            long millis = tomorrowDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                    now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

            // Rescheduling comes before the refresh, so the chain continues even while the adapter
            // is still null.
            mHandler.postDelayed(this, millis);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                Log.v(TAG, "update today...");
            }

        }
    };

    /**
     * Single place that updates the browsed day; the listener and the title view are each skipped
     * while null, for example before onCreateView has created the title.
     */
    void setCurrentDate(LocalDate date) {
        mCurrentDate = date;
        if (mDayChangeListener != null) {
            mDayChangeListener.onDayChangedTo(date);
        }
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setDate(date);
        }
    }

    /**
     * The start date is stored as a Julian day number, e.g. 2000-01-01 becomes 2451545; onCreate
     * treats a value of 0 or less as "start today".
     */
    public static DayViewListFragment newInstance(LocalDate startDate) {
        DayViewListFragment fragment = new DayViewListFragment();
        Bundle args = new Bundle();
        long startL = startDate.getLong(JulianFields.JULIAN_DAY);
        args.putLong("startDate", startL);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CalendarAccessPermissionsGranted");
        filter.addAction("FirebaseAccessPermissionsGranted");
        // Registered in onStart and unregistered in onStop, so permission broadcasts are handled
        // only while the fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                filter);
    }


    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the midnight updater while paused; onResume restarts it by running it directly.
        mHandler.removeCallbacks(mTodayUpdater);

        // Store the current time zone so that onResume can check whether it has changed.
        _oldTimeZone = TimeZone.getDefault().getID();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes "today" at once and schedules the next midnight refresh.
        mTodayUpdater.run();
        // Picks up a sign-in change made while paused; it returns early when the same user is
        // already observed.
        mFirebaseDataListenerRegister.run();
        // If time zone has changed, update all todos
        if (_oldTimeZone != null && !_oldTimeZone.equals(TimeZone.getDefault().getID()) ) {
            if (mToDos != null) {
                for (ToDo td : mToDos) {
                    td.updateDueDateDrivenData();
                }
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIsDetached = false;
        try {
            // The host is expected to implement the callback; a failed cast is only logged,
            // leaving the listener null, which setCurrentDate tolerates.
            mDayChangeListener = (OnDayChangeListener) context;
        } catch (ClassCastException e) {
            Log.d(TAG, "Activity must inherit OnDayChangeListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalDate currentDate = LocalDate.now();

        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so a recreated fragment returns to the last
            // browsed day. with(JULIAN_DAY, n) yields the date of day n whatever today is.
            long startDay = savedInstanceState.getLong(SAVE_KEY_LAST_BROWSING_DATE);
            currentDate = LocalDate.now().with(JulianFields.JULIAN_DAY, startDay);
        } else {
            Bundle arguments = getArguments();
            // Expects arguments to be set, as newInstance does.
            long startDay = arguments.getLong("startDate");
            if ( startDay > 0 ) {
                currentDate = LocalDate.now().with(JulianFields.JULIAN_DAY, startDay);
            }
        }
        setCurrentDate(currentDate);

        // Built once per fragment instance rather than per view, so the adapter outlives view
        // recreation.
        mAdapter = new DayViewListAdapter(currentDate);
        mAdapter.mCalendarDataSource = this;

        try {
            // The activity receives the add-event, add-to-do and add-note actions from the add
            // menu; a failed cast is only logged.
            mAdapter.mCalendarDelegate = (CalendarDelegate) getActivity();
        } catch (ClassCastException e) {
            Log.d(TAG, "Activity must inherit CalendarDelegate");
        }
        // Needed for onCreateOptionsMenu to be called, which adds the "today" item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        // Assumes the host is MainActivity.
        ActionBar ab = ((MainActivity)getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setCustomView(R.layout.month_actionbar_title);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            mActionBarTitleView = (ActionBarTitleView)ab.getCustomView();
            // Tapping the title opens a date picker preset to mCurrentDate; the picker's months
            // are zero-based, so March is passed as 2 and comes back as 2 + 1 = 3.
            mActionBarTitleView.setOnClickListener(view -> {
                DatePickerDialog dDialog = new DatePickerDialog(context, (datePicker, year, month, day) -> {
                    moveToDate(LocalDate.of(year, month + 1, day), true);
                }, mCurrentDate.getYear(), mCurrentDate.getMonthValue() - 1, mCurrentDate.getDayOfMonth());
                dDialog.setCanceledOnTouchOutside(true);
                dDialog.setTitle(getString(R.string.select_date));
                dDialog.show();
            });
        }

        // Main container

        FrameLayout rootFrameLayout = new FrameLayout(context);
        rootFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // RecyclerView for displaying days

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setBackgroundColor(Color.WHITE);

        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Updates the current day whenever scrolling comes to rest.
        mRecyclerView.addOnScrollListener(mScrollListener);


        FrameLayout.LayoutParams recyclerviewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(recyclerviewLayoutParams);

        rootFrameLayout.addView(mRecyclerView);


        // FAM

        View fabMenuView = getLayoutInflater().inflate(R.layout.fab_add_menu, rootFrameLayout, false);
        MyFloatingActionMenu fabMenu = fabMenuView.findViewById(R.id.fab_add_root);
        fabMenu.setClosedOnTouchOutside(true);

        View.OnClickListener onClickListener = view->{
            // When the FAB's clicked, the first visible day in the list is used as the date
            // for the new item.

            final int pos = mLayoutManager.findFirstVisibleItemPosition();
            LocalDate date = mAdapter.calculateDateFromPosition(pos);
            switch (view.getId()) {
                case R.id.add_event:
                    mAdapter.mCalendarDelegate.onAddEventAction(date);
                    break;
                case R.id.add_todo:
                    mAdapter.mCalendarDelegate.onAddTodoAction(date);
                    break;
                case R.id.add_note:
                    mAdapter.mCalendarDelegate.onAddNoteAction(date);
                    break;
                default:
                    Log.e(TAG, "unknown FAB button action");
                    break;
            }

            // Closes the menu without animation once the chosen action has been dispatched.
            fabMenu.close(false);
        };

        // Shows the starting day on the menu button; the scroll listener keeps it current later.
        fabMenu.setDateOnMenuButton(mCurrentDate);

        // Only the three add buttons get the shared click handler; any other button in the menu is
        // left as inflated.
        for(FloatingActionButton fab : fabMenu.getAllButtons()) {
            if ( fab.getId() == R.id.add_event || fab.getId() == R.id.add_todo || fab.getId() == R.id.add_note) {
                fab.setOnClickListener(onClickListener);
            }
        }

        rootFrameLayout.addView(fabMenuView);
        mFabMenu = fabMenu;

        return rootFrameLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here because the RecyclerView exists only once onCreateView has
        // run.
        mRecyclerView.setAdapter(mAdapter);
        // Observe calendar changes only when we have calendar permissions
        if (Utils.haveCalendarReadWritePermissions(getActivity())) {
            // Without calendar permission no observer is registered here; the permission broadcast
            // registers it later.
            getActivity().getContentResolver().registerContentObserver(
                    CalendarContract.Instances.CONTENT_BY_DAY_URI, false, mCalendarEventObserver);
        }
        // Starts the to-do and note listeners; onResume also runs this, and the mListeningUser
        // check avoids a duplicate registration.
        mFirebaseDataListenerRegister.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(mCalendarEventObserver);

        if ( mTodoRegistration != null) {
            mTodoRegistration.remove();
            mTodoRegistration = null;
        }
        if ( mNoteRegistration != null) {
            mNoteRegistration.remove();
            mNoteRegistration = null;
        }
        // Clearing the UID forces a fresh registration when the view is created again.
        mToDos = null;
        mNotes = null;
        mListeningUser = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied again now that the title view exists, so the title shows the current day.
        setCurrentDate(mCurrentDate);
        // Puts the current day at the top of the list without animation.
        long pos = mAdapter.calculatePositionOfDate(mCurrentDate);
        mRecyclerView.scrollToPosition((int)pos);

        // Without permission, events stay off until the permission broadcast runs the loading
        // runnable.
        if (Utils.haveCalendarReadWritePermissions(getActivity())) {
            if ( delayInitialLoading ) {
                // The idea is to delay loading of events so that user can first see the calendar view
                // before having to wait for calendar provider to query through database, and
                // create all the events.
                mRecyclerView.postDelayed(mInitialEventLoadingRunnable, DEFAULT_EVENT_LOADING_DELAY);
            } else {
                mInitialEventLoadingRunnable.run();
            }

        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentDate != null) {
            // Saved as a Julian day number, matching what onCreate reads back.
            outState.putLong(SAVE_KEY_LAST_BROWSING_DATE, mCurrentDate.getLong(JulianFields.JULIAN_DAY));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsDetached = true;
        // The loading runnable is posted only when delayInitialLoading is true, so only then is
        // there a callback to remove.
        if (mRecyclerView != null && delayInitialLoading) {
            mRecyclerView.removeCallbacks(mInitialEventLoadingRunnable);
        }
        mDayChangeListener = null;
    }

    /**
     * Scrolls to localDate unless it lies outside the adapter's range or is already the first
     * completely visible row. A smooth scroll first jumps to within 3 rows of the target: with row
     * 10 on top and target 50, the diff is 40, so it jumps to 47 and then smooth-scrolls 3 rows.
     * For target 12 the diff is 2, so it smooth-scrolls directly.
     */
    public void moveToDate(LocalDate localDate, boolean smoothScroll) {

        int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

        long pos = mAdapter.calculatePositionOfDate(localDate);
        int index = (int) pos;


        if (index < mAdapter.getItemCount() && index >= 0 && index != firstVisiblePosition) {
            boolean hasStartedSrollPreviousJob = false;
            // Jump to within 3 positions of the target before scrolling smoothly.
            if (smoothScroll) {

                int diff = index - firstVisiblePosition;
                int dist = 3;
                if (diff > dist) {
                    mRecyclerView.scrollToPosition(index - dist);
                    hasStartedSrollPreviousJob = true;
                } else if (diff < -dist) {
                    mRecyclerView.scrollToPosition(index + dist);
                    hasStartedSrollPreviousJob = true;
                }
                Runnable newJob = () -> {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            // Aligns the target day with the top edge, so it becomes the first
                            // visible row that the scroll listener reports.
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                    };

                    smoothScroller.setTargetPosition(index);
                    mLayoutManager.startSmoothScroll(smoothScroller);
                };

                if (hasStartedSrollPreviousJob) {
                    // Posting lets the preceding jump be applied before the smooth scroller
                    // measures from the new position.
                    mHandler.postDelayed(newJob, 0);
                } else {
                    newJob.run();
                }
            } else {
                // Puts the day exactly at the top, with no offset.
                mLayoutManager.scrollToPositionWithOffset(index, 0);
            }
        }

    }

    /**
     * Returns null without calendar permission, before loading is enabled, or when the query
     * yields no cursor. Otherwise it queries visible-calendar instances for the range, builds
     * events for Julian days start through end, and closes the cursor.
     */
    @Override
    public List<CalendarEvent> getCalendarEvents(LocalDate start, LocalDate end) {

        if (!Utils.haveCalendarReadWritePermissions(getActivity())) {
            return null;
        }

        if (!mShouldLoad) {
            return null;
        }
        Uri eventsUri = CalendarEvent.getEventUri(start, end);

        Cursor c = getActivity().getContentResolver().query(
                eventsUri, CalendarEvent.EVENT_PROJECTION,
                WHERE_CALENDARS_VISIBLE, null, INSTANCES_SORT_ORDER);

        if (c != null) {
            long startDay = start.getLong(JulianFields.JULIAN_DAY);
            long endDay = end.getLong(JulianFields.JULIAN_DAY);
            List<CalendarEvent> newEvents = new ArrayList<>();
            CalendarEvent.buildEventsFromCursor(newEvents, c, getContext(), startDay, endDay, 0);
            c.close();
            return newEvents;
        }
        return null;
    }

    @Override
    public List<ToDo> getTodos(LocalDate start, LocalDate end) {
        if (mToDos != null) {
            long startDay = start.getLong(JulianFields.JULIAN_DAY);
            long endDay = end.getLong(JulianFields.JULIAN_DAY);
            List<ToDo> newTodos = new ArrayList<>();
            for (ToDo t : mToDos) {
                if ( t.getStartDay() >= startDay && t.getStartDay() <= endDay ) {
                    newTodos.add(t);
                }
            }
            return newTodos;
        }
        return null;
    }

    @Override
    public List<Note> getNotes(LocalDate start, LocalDate end) {
        if (mNotes != null) {
            long startDay = start.getLong(JulianFields.JULIAN_DAY);
            long endDay = end.getLong(JulianFields.JULIAN_DAY);
            List<Note> newNotes = new ArrayList<>();
            for (Note n : mNotes) {
                if ( n.noteDay >= startDay && n.noteDay <= endDay ) {
                    newNotes.add(n);
                }
            }
            return newNotes;
        }
        return null;
    }

    /**
     * Implemented by the host activity to follow the day shown at the top of the list.
     */
    public interface OnDayChangeListener {
        void onDayChangedTo(@NonNull LocalDate date);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Permission granted after startup: register the provider observer that onViewCreated
            // skipped, then load events.
            if (action.equals("CalendarAccessPermissionsGranted")) {
                // Register observer after permission is granted.
                ContentResolver cr = getActivity().getContentResolver();
                cr.registerContentObserver(CalendarContract.Instances.CONTENT_BY_DAY_URI, false, mCalendarEventObserver);

                // Load events for the first time.
                mInitialEventLoadingRunnable.run();
            } else if (action.equals("FirebaseAccessPermissionsGranted")) {
                mFirebaseDataListenerRegister.run();
            }


        }
    };

    private Runnable mFirebaseDataListenerRegister = new Runnable() {
        @Override
        public void run() {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

            if (currentUser == null) {
                return;
            }

            if ( mListeningUser != null && mListeningUser.equals(currentUser.getUid()) ) {
                return;
            }

            if ( mTodoRegistration != null) {
                mTodoRegistration.remove();
            }

            if ( mNoteRegistration != null) {
                mNoteRegistration.remove();
            }

            mTodoRegistration = FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(currentUser.getUid())
                    .collection("todos")
                    .addSnapshotListener((snapshots, e) -> {
                        if (e != null) {
                            return;
                        }

                        List<ToDo> newToDos = new ArrayList<>();
                        for (DocumentSnapshot doc : snapshots) {
                            newToDos.add(ToDo.fromDocument(doc));
                        }
                        mToDos = newToDos;
                        // Redraws all days so each re-filters the new snapshot through getTodos.
                        mAdapter.notifyDataSetChanged();
                    });

            mNoteRegistration = FirebaseFirestore.getInstance()
                    .collection("users").document(currentUser.getUid())
                    .collection("notes")
                    .addSnapshotListener((snapshots, e) -> {
                        if (e != null) {
                            return;
                        }

                        List<Note> newNotes = new ArrayList<>();
                        for (DocumentSnapshot doc : snapshots) {
                            newNotes.add(Note.fromDocument(doc));
                        }
                        mNotes = newNotes;
                        mAdapter.notifyDataSetChanged();
                    });

            mListeningUser = currentUser.getUid();
        }
    };

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reacts only once scrolling settles, so the current day and title do not change on
            // every frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                final int pos = mLayoutManager.findFirstVisibleItemPosition();

                LocalDate date = mAdapter.calculateDateFromPosition(pos);
                if (!date.equals(mCurrentDate)) {
                    setCurrentDate(date);
                }

                // Updated even when the day is unchanged.
                mFabMenu.setDateOnMenuButton(date);
            }
        }

    };

    /**
     * Created with a Handler on the constructing thread, so change callbacks arrive there; any
     * change under the by-day instances URI enables loading and redraws every day.
     */
    private class CalendarEventObserver extends ContentObserver {

        CalendarEventObserver() {
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(TAG, "event has chanegd!!!!!!!!!");
            mShouldLoad = true;
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.daylist_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.today_menu_item:
                // Smoothly returns the list to today's date.
                moveToDate(LocalDate.now(), true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
