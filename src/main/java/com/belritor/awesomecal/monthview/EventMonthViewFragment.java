/*
 * Shows a horizontally paged month calendar with one page per month. Its adapter pulls
 * calendar-provider events, plus to-dos and notes from Firestore, through this fragment's
 * CalendarDataSource methods. Lifecycle callbacks build the recycler and snap helper, register a
 * content observer and Firestore snapshot listeners, and release them when the view is destroyed.
 * A local broadcast receiver handles permission grants and layout changes. The browsed month lives
 * in mCurrentDate: it is updated when scrolling settles, pushed to the action bar title and the
 * host listener, and saved as a Julian day across recreation. Provider queries return nothing
 * until mShouldLoad is set by a delayed runnable, a broadcast or the observer.
 */
package com.belritor.awesomecal.monthview;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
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

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.JulianFields;
import org.threeten.bp.temporal.TemporalAdjusters;

/**
 * This is a month style event view displaying a whole month at once
 * <p>
 * implement the monthChangeListener to refresh events when navigating the dates.
 */
public class EventMonthViewFragment extends Fragment implements CalendarDataSource {

    private static final String TAG = EventMonthViewFragment.class.getCanonicalName();
    /**
     * Action string handled by mMessageReceiver, which re-runs the Firestore listener registration
     * when it arrives.
     */
    public static final String messageFirebaseAccessPermissionsGranted = "FirebaseAccessPermissionsGranted";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentDate as a Julian day number, read
     * back in onCreate.
     */
    private static final String SAVE_KEY_LAST_BROWSING_DATE = "last_browsing_month";
    /**
     * The year range is handed to the adapter, which maps dates to page positions; moveToDate
     * ignores any date whose position falls outside the adapter's item count.
     */
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;
    /**
     * Milliseconds, because it is passed to postDelayed before the first calendar-provider load
     * after the initial scroll.
     */
    private static final int DEFAULT_EVENT_LOADING_DELAY = 400;

    /**
     * Instances are ordered by start day, then start minute, then title, so a day's entries come
     * out in time order with ties broken by title.
     */
    static final String INSTANCES_SORT_ORDER =
            CalendarContract.Instances.START_DAY + ","
                    + CalendarContract.Instances.START_MINUTE + ","
                    + CalendarContract.Instances.TITLE;
    /**
     * Selection that keeps only instances from calendars whose VISIBLE column equals 1.
     */
    static final String WHERE_CALENDARS_VISIBLE = CalendarContract.Calendars.VISIBLE + "=1";

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; mTodayUpdater reposts itself through it.
     */
    private Handler mHandler = new Handler();
    private ActionBarTitleView mActionBarTitleView;
    private RecyclerView mRecyclerView;
    private EventMonthViewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private PagerSnapHelper mSnapHelper;

    /**
     * Assigned only inside setCurrentDate, so the month listener and the title view are kept in
     * step with it.
     */
    private LocalDate mCurrentDate;
    private CalendarEventObserver mCalendarEventObserver = new CalendarEventObserver();
    /**
     * Volatile flag that gates getCalendarEvents; it starts false and is set to true by the
     * initial loading runnable or the content observer, and nothing here sets it back.
     */
    private volatile boolean mShouldLoad = false;

    private ListenerRegistration mTodoRegistration;
    private ListenerRegistration mNoteRegistration;

    private OnMonthChangeListener mMonthChangeListener;
    /**
     * Null means no snapshot has arrived yet or the view was destroyed; getTodos and getNotes then
     * return null instead of an empty list.
     */
    private List<ToDo> mToDos;
    private List<Note> mNotes;

    /**
     * Uid of the user whose collections are being observed; it lets mFirebaseDataListenerRegister
     * skip re-registering for the same user.
     */
    private String mListeningUser;

    /**
     * Can run before onCreateView has created the title view (onCreate calls it), hence the null
     * checks; onActivityCreated calls it again to push the date to the title.
     */
    void setCurrentDate(LocalDate date) {
        mCurrentDate = date;

        if (mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChangedTo(date);
        }
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setDate(date);
        }
    }

    public static EventMonthViewFragment newInstance() {
        EventMonthViewFragment fragment = new EventMonthViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public EventMonthViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // fragment is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CalendarAccessPermissionsGranted");
        filter.addAction(messageFirebaseAccessPermissionsGranted);
        filter.addAction("AdViewRemovedResizeIfNeeded");
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mMessageReceiver);
    }

    /**
     * Zone id recorded on pause; it stays null until the first pause, so the first onResume skips
     * the zone comparison.
     */
    private String _oldTimeZone;

    @Override
    public void onPause() {
        super.onPause();
        // Stops the midnight refresh while paused; onResume runs the updater again, which posts a
        // fresh callback.
        mHandler.removeCallbacks(mTodayUpdater);
        _oldTimeZone = TimeZone.getDefault().getID();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs immediately, which redraws the adapter and schedules the next run at the coming
        // local midnight.
        mTodayUpdater.run();
        // Re-checks the signed-in user in case it changed while paused; the runnable returns early
        // if the same uid is already observed.
        mFirebaseDataListenerRegister.run();

        if (_oldTimeZone != null)
            if (!_oldTimeZone.equals(TimeZone.getDefault().getID())) {
                if (mToDos != null)
                    for (ToDo todo : mToDos)
                        todo.updateDueDateDrivenData();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cleared on attach so that mInitialEventLoadingRunnable can act again after a re-attach.
        mIsDetached = false;

        try {
            // If the host does not implement the interface, the listener stays null and
            // setCurrentDate skips the notification.
            mMonthChangeListener = (OnMonthChangeListener) context;
        } catch (ClassCastException e) {
            Log.d(TAG, "Activity must inherit OnMonthChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default page is the first day of the current month.
        LocalDate initialDate = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        if (savedInstanceState != null) {
            long lastBrowsingMonth = savedInstanceState.getLong(SAVE_KEY_LAST_BROWSING_DATE);
            // with(JULIAN_DAY, n) replaces the whole date, so LocalDate.now() only supplies a
            // starting value and the result is exactly the saved day.
            initialDate = LocalDate.now().with(JulianFields.JULIAN_DAY, lastBrowsingMonth);
        }
        this.setCurrentDate(initialDate);

        // create calendar event adapter
        mAdapter = new EventMonthViewAdapter(DEFAULT_START_YEAR, DEFAULT_END_YEAR);
        // The adapter pulls events, to-dos and notes for each page back through this fragment's
        // data-source methods.
        mAdapter.mCalendarDataSource = this;
        // The host activity receives the floating-button add actions through this delegate; on a
        // failed cast the delegate is left unset and only a log line is written.
        try {
            // register CalendarDelegate
            mAdapter.mCalendarDelegate = (CalendarDelegate) getActivity();
        } catch (ClassCastException e) {
            Log.d(TAG, "Activity must inherit CalendarDelegate");
        }

        // Enables the options menu that holds the "today" item.
        setHasOptionsMenu(true);
    }

    private Runnable mFirebaseDataListenerRegister = new Runnable() {
        @Override
        public void run() {
            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null)
                return;
            if (mListeningUser != null)
                if (mListeningUser.equals(firebaseUser.getUid()))
                    return;

            if (mTodoRegistration != null)
                mTodoRegistration.remove();
            if (mNoteRegistration != null)
                mNoteRegistration.remove();
            final FirebaseFirestore firestoreInstance = FirebaseFirestore.getInstance();
            mTodoRegistration = firestoreInstance.collection("users")
                    .document(firebaseUser.getUid())
                    .collection("todos")
                    .addSnapshotListener((snapshots, e) -> {
                        // On a listener error the previous list is kept unchanged.
                        if (e != null) {
                            return;
                        }

                        // Each snapshot rebuilds the whole list and replaces the field, so readers
                        // never see a half-updated list.
                        List<ToDo> allTodos = new ArrayList<>();
                        for (DocumentSnapshot doc : snapshots) {
                            allTodos.add(ToDo.fromDocument(doc));
                        }

                        mToDos = allTodos;
                        // The redraw makes the adapter call getTodos again for the visible pages.
                        mAdapter.notifyDataSetChanged();
                    });

            mNoteRegistration = firestoreInstance.collection("users")
                    .document(firebaseUser.getUid())
                    .collection("notes")
                    .addSnapshotListener((snapshots, e) -> {
                        if (e != null) {
                            return;
                        }

                        List<Note> allNotes = new ArrayList<>();
                        for (DocumentSnapshot doc : snapshots) {
                            allNotes.add(Note.fromDocument(doc));
                        }

                        mNotes = allNotes;
                        mAdapter.notifyDataSetChanged();
                    });

            // Recorded only after both listeners are attached, so a return at the no-user check
            // leaves a later call free to register.
            mListeningUser = firebaseUser.getUid();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        // setup custom view for title bar indicating current date
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.month_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom view inflated from month_actionbar_title is cast directly, so that
            // layout's root must be an ActionBarTitleView.
            mActionBarTitleView = (ActionBarTitleView) actionBar.getCustomView();
            // Clicking the title opens a month picker seeded with mCurrentDate; setSelectedMonth
            // gets getMonthValue()-1, so March (3) is passed as 2, while the positive callback's
            // month goes straight into LocalDate.of, which accepts 1 to 12.
            mActionBarTitleView.setOnClickListener(v -> {
                RackMonthPicker rackMonthPicker = new RackMonthPicker(context);
                rackMonthPicker.setColorTheme(R.color.colorPrimary);
                rackMonthPicker.setSelectedYear(mCurrentDate.getYear());
                rackMonthPicker.setSelectedMonth(mCurrentDate.getMonthValue()-1);
                rackMonthPicker.setStaticTitle(getString(R.string.select_month));
                rackMonthPicker.setPositiveButton((month, i, i1, year) -> {
                    moveToDate(LocalDate.of(year, month, 1), true);
                });
                rackMonthPicker.setNegativeButton(dialog -> {
                    dialog.dismiss();
                });
                rackMonthPicker.show();
            });
        }

        // setup content view containing the recycle scroller view
        FrameLayout calendarFragmentContainer = new FrameLayout(context);
        calendarFragmentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // create a horizontal recycle view scroller
        mRecyclerView = new RecyclerView(context);
        // Each page is one month laid out horizontally.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mLayoutManager.getOrientation() == RecyclerView.VERTICAL) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(context, mLayoutManager.getOrientation());
            mRecyclerView.addItemDecoration(itemDecoration);
        }
        // The snap helper settles scrolling on one whole month page; findSnapView is later used to
        // find which page is current.
        mSnapHelper = new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        // When scrolling stops, the listener turns the snapped page into mCurrentDate.
        mRecyclerView.addOnScrollListener(mScrollListener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(params);

        calendarFragmentContainer.addView(mRecyclerView);

        // setup the FloatingActionBar
        View fabMenuView = getLayoutInflater().inflate(R.layout.fab_add_menu, calendarFragmentContainer, false);
        // The menu is inflated against the container for its layout params but not attached; it is
        // added after the recycler, so it is drawn above it.
        MyFloatingActionMenu fabMenu = fabMenuView.findViewById(R.id.fab_add_root);
        fabMenu.setClosedOnTouchOutside(true);
        // Every add action uses today's date rather than the browsed month, and the menu is closed
        // after each click, including unknown ids.
        View.OnClickListener menuOnClickListener = v -> {
            LocalDate msgDate = LocalDate.now();
            switch (v.getId()) {
                case R.id.add_todo: {
                    mAdapter.mCalendarDelegate.onAddTodoAction(msgDate);
                    break;
                }
                case R.id.add_event: {
                    mAdapter.mCalendarDelegate.onAddEventAction(msgDate);
                    break;
                }
                case R.id.add_note: {
                    mAdapter.mCalendarDelegate.onAddNoteAction(msgDate);
                    break;
                }

                default: {
                    Log.e(TAG, "unknown FAB button action");
                }
            }
            fabMenu.close(false);
        };
        // set date label on top of FAB
        fabMenu.setDateOnMenuButton(LocalDate.now());

        // register on click listeners to the buttons
        List<FloatingActionButton> buttonFAB = fabMenu.getAllButtons();
        // Only the three add buttons get the shared listener; any other button returned by
        // getAllButtons is left unchanged.
        for (FloatingActionButton buttonFABInstance : buttonFAB) {
            switch (buttonFABInstance.getId()) {
                case R.id.add_todo:
                case R.id.add_event:
                case R.id.add_note: {
                    buttonFABInstance.setOnClickListener(menuOnClickListener);
                    break;
                }
            }
        }

        calendarFragmentContainer.addView(fabMenuView);

        return calendarFragmentContainer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached here, after onCreateView has built the recycler.
        mRecyclerView.setAdapter(mAdapter);
        // Without calendar permission the observer is not registered; the
        // CalendarAccessPermissionsGranted broadcast registers it later.
        if (Utils.haveCalendarReadWritePermissions(getActivity())) {
            // With notifyForDescendants false, only notifications for exactly this URI reach the
            // observer.
            getActivity().getContentResolver().registerContentObserver(CalendarContract.Instances.CONTENT_BY_DAY_URI,
                    false, mCalendarEventObserver);
        }
        // Runs before onResume in the lifecycle; the uid check in the runnable stops onResume from
        // registering a second time.
        mFirebaseDataListenerRegister.run();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(mCalendarEventObserver);
        if (mTodoRegistration != null) {
            mTodoRegistration.remove();
            mTodoRegistration = null;
        }
        if (mNoteRegistration != null) {
            mNoteRegistration.remove();
            mNoteRegistration = null;
        }
        mToDos = null;
        mNotes = null;
        // Clearing the uid is required: otherwise the register runnable would return early for the
        // same user after the view is recreated and no listeners would be attached.
        mListeningUser = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // shift calendar to the current browsing month on initial loading
        this.setCurrentDate(mCurrentDate);
        // Called again here because the title view now exists; the computed position is then used
        // to jump straight to the browsed month without animation.
        int monthPosition = (int) mAdapter.calculatePositionOfDate(mCurrentDate);
        mRecyclerView.scrollToPosition(monthPosition);

        if (Utils.haveCalendarReadWritePermissions(getActivity())) {
            // Until this delayed runnable fires, getCalendarEvents returns null, so the first
            // layout shows pages without provider events; onDetach removes the pending callback.
            mRecyclerView.postDelayed(mInitialEventLoadingRunnable, DEFAULT_EVENT_LOADING_DELAY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentDate != null) {
            // Saved as a Julian day number so onCreate can rebuild the exact date.
            outState.putLong(SAVE_KEY_LAST_BROWSING_DATE, mCurrentDate.getLong(JulianFields.JULIAN_DAY));
        }
    }

    private boolean mIsDetached;

    @Override
    public void onDetach() {
        super.onDetach();
        mIsDetached = true;
        if (mRecyclerView != null) {
            mRecyclerView.removeCallbacks(mInitialEventLoadingRunnable);
        }
        mMonthChangeListener = null;
    }

    Runnable mInitialEventLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks mIsDetached so a late run does not touch the adapter after detach; the
            // broadcast receiver also calls this runnable directly, with no delay.
            if (!mIsDetached) {
                mShouldLoad = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    protected Runnable mTodayUpdater = new Runnable() {
        @Override
        public void run() {
            // Computes the milliseconds until the next local midnight, e.g. at 23:30 the delay is
            // 1,800,000. Both times go through the system zone, so on a daylight-saving change day
            // the delay is real elapsed time, not the wall-clock gap. The runnable reposts itself
            // before redrawing, so the "today" marking moves at each midnight.
            LocalDateTime tommorrow = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.of(0,0));
            LocalDateTime current = LocalDateTime.now();
            Instant currentInstant = current.atZone(ZoneId.systemDefault()).toInstant();
            Instant tommorrowInstant = tommorrow.atZone(ZoneId.systemDefault()).toInstant();
            long nextUpdateDelay = tommorrowInstant.toEpochMilli() - currentInstant.toEpochMilli();

            mHandler.postDelayed(this, nextUpdateDelay);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                Log.v(TAG, "update today...");
            }
        }
    };

    public void moveToDate(LocalDate date, boolean smoothScroll) {
        // The snapped child gives the page currently on screen, from which the distance to the
        // target page is measured.
        final View scrollToView = mSnapHelper.findSnapView(mLayoutManager);

        int currentPosition = mRecyclerView.getChildAdapterPosition(scrollToView);
        int destPosition = (int) mAdapter.calculatePositionOfDate(date);

        // Nothing happens for positions outside the adapter or the page already shown.
        if (destPosition >= mAdapter.getItemCount() || destPosition < 0 || destPosition == currentPosition) {
            return;
        }
        if (smoothScroll) {
            // For long jumps it first moves without animation to three pages short of the target,
            // so the smooth scroll covers at most three pages: from 10 to 20 it jumps to 17 and
            // then animates; from 10 to 5 it jumps to 8.
            if (destPosition - currentPosition > 3) {
                mRecyclerView.scrollToPosition(destPosition - 3);
            } else if (destPosition - currentPosition < -3) {
                mRecyclerView.scrollToPosition(destPosition + 3);
            }
            mRecyclerView.smoothScrollToPosition(destPosition);
        } else {
            mRecyclerView.scrollToPosition(destPosition);
        }
    }

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Only an idle state is handled, so intermediate pages passed during a fling never
            // change mCurrentDate.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                View snapView = mSnapHelper.findSnapView(mLayoutManager);
                int currentPosition = mRecyclerView.getChildAdapterPosition(snapView);
                LocalDate newDate = mAdapter.calculateDateFromPosition(currentPosition);
                // setCurrentDate is skipped when the settled page maps to the month already shown,
                // which avoids redundant listener and title updates.
                if (!newDate.equals(mCurrentDate)) {
                    setCurrentDate(newDate);
                }
            }
        }
    };

    //region CalendarDataSource
    @Override
    public List<CalendarEvent> getCalendarEvents(LocalDate start, LocalDate end) {
        // Returns null without calendar permission or before mShouldLoad is set. Otherwise it
        // queries the instances between start and end from visible calendars, builds events
        // bounded by both dates' Julian days, and closes the cursor.
        if (!Utils.haveCalendarReadWritePermissions(getActivity())) {
            return null;
        }
        ArrayList<CalendarEvent> events = null;
        if (mShouldLoad) {
            Uri uri = CalendarEvent.getEventUri(start, end);
            ContentResolver resolver = getActivity().getContentResolver();
            Cursor cursor = resolver.query(uri, CalendarEvent.EVENT_PROJECTION, WHERE_CALENDARS_VISIBLE,
                    null, INSTANCES_SORT_ORDER);
            if (cursor != null) {
                long startDay = start.getLong(JulianFields.JULIAN_DAY);
                long endDay = end.getLong(JulianFields.JULIAN_DAY);
                events = new ArrayList<>();
                CalendarEvent.buildEventsFromCursor(events, cursor, getContext(), startDay, endDay, 0);
                cursor.close();
            }
        }
        return events;
    }

    @Override
    public List<ToDo> getTodos(LocalDate start, LocalDate end) {
        // Keeps to-dos whose start day lies in the inclusive Julian-day range; for a range 100 to
        // 130, day 130 is included and day 131 is not.
        List<ToDo> todos = null;
        if (mToDos != null) {
            long startDay = start.getLong(JulianFields.JULIAN_DAY);
            long endDay = end.getLong(JulianFields.JULIAN_DAY);
            todos = new ArrayList<>();
            for (ToDo todo: mToDos) {
                if (todo.getStartDay() >= startDay && todo.getStartDay() <= endDay)
                    todos.add(todo);
            }
        }
        return todos;
    }

    @Override
    public List<Note> getNotes(LocalDate start, LocalDate end) {
        // Same inclusive Julian-day filter as getTodos, applied to each note's noteDay.
        List<Note> notes = null;
        if (mNotes != null) {
            long startDay = start.getLong(JulianFields.JULIAN_DAY);
            long endDay = end.getLong(JulianFields.JULIAN_DAY);
            notes = new ArrayList<>();
            for (Note note: mNotes) {
                if (note.noteDay >= startDay && note.noteDay <= endDay)
                    notes.add(note);
            }
        }
        return notes;
    }
    //endregion

    private class CalendarEventObserver extends ContentObserver {

        /**
         * The Handler is created when the fragment builds this observer, so onChange runs on that
         * thread's looper.
         */
        CalendarEventObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(TAG, "event has chanegd!!!!!!!!!");
            // A provider change enables loading and redraws every page, so each one queries the
            // provider again.
            mShouldLoad = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the menu whose today_menu_item is handled below.
        inflater.inflate(R.menu.month_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The today item smooth-scrolls to the page for the current month, limited to three
        // animated pages by moveToDate.
        if (itemId == R.id.today_menu_item) {
            // go back to today
            moveToDate(LocalDate.now(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with no action is ignored.
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "CalendarAccessPermissionsGranted":
                    // A permission grant registers the observer and loads events immediately
                    // instead of after the initial delay.
                    getActivity().getContentResolver().registerContentObserver(CalendarContract.Instances.CONTENT_BY_DAY_URI,
                            false, mCalendarEventObserver);
                    mInitialEventLoadingRunnable.run();
                    break;
                case messageFirebaseAccessPermissionsGranted:
                    mFirebaseDataListenerRegister.run();
                    break;
                case "AdViewRemovedResizeIfNeeded":
                    if (mRecyclerView == null || mAdapter == null)
                        break;
                    // Setting the same adapter again makes the recycler drop and rebind its pages
                    // at the new size; moveToDate then returns without animation to mCurrentDate,
                    // or does nothing if that page is already shown.
                    mRecyclerView.setAdapter(mAdapter);
                    moveToDate(mCurrentDate, false);
            }
        }
    };

    //region public interface defnition
    public interface OnMonthChangeListener {
        /**
         * Called from setCurrentDate on each month change, including the initial date set in
         * onCreate.
         */
        void onMonthChangedTo(LocalDate date);
    }
    //endregion
}
