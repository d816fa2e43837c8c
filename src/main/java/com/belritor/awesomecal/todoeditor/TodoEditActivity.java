package com.belritor.awesomecal.todoeditor;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.datamodel.ToDoSubItem;
import com.belritor.awesomecal.utils.DateAndTimePickerView;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TodoEditActivity extends AppCompatActivity {

    private static final String TAG = TodoEditActivity.class.getCanonicalName();

    /**
     * Called by Intent for create new ToDo on specified date.
     * This Long value must be millisecond of timestamp on specified date.
     */
    public static final String TODOEDITOR_PARAMS_CREATE_DATE = "createDate";

    /**
     * Called by Intent for edit existing ToDo which has firestore ID indicated by this property.
     */
    public static final String TODOEDITOR_PARAMS_FIRESTORE_ID = "firestoreID";

    /**
     * Localized formatters, medium style for the date and short style for the time; both render
     * createOnDate into the two text views whenever it changes.
     */
    private DateTimeFormatter mDateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    private DateTimeFormatter mTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);

    /**
     * Restored by clearView after a drag or swipe, since a swipe can leave the row partly faded.
     */
    private static final float ALPHA_FULL = 1.0f; // Fully opaque
    private RecyclerView recyclerView;

    // Status of this editor
    ToDo editingTodo;
    /**
     * Fixed once in onCreate. It decides whether saveIfNessasory adds a document or updates one,
     * and whether Delete simply closes the screen.
     */
    boolean isNewCreateMode;
    /**
     * The due date-time being edited. It comes from the intent in create mode, from each
     * snapshot's dueDate in edit mode, and from the picker dialog; saving converts it back to a
     * Date.
     */
    LocalDateTime createOnDate;
    private EditText titleEditText;
    private TextView dateTextView;
    private TextView timeTextView;
    private CheckBox completedCheckBox;
    MyAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Working list of sub items. Adapter position i shows element i, and the input row sits at
     * position size(), so positions and indexes match for every sub item row.
     */
    List<ToDoSubItem> currentSubItems;
    /**
     * Set only in edit mode, so it stays null in create mode and when onCreate stops early for a
     * signed-out user.
     */
    private ListenerRegistration mTodoRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todoedit);
        setTitle(R.string.todo);
        setupActionBar();

        // Hiding the keyboard moves focus to the root view, so a sub item row that loses focus
        // writes its text back before anything reads the list.
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            if(!isOpen) {
                resignKeyboard();
            }
        });

        currentSubItems = new ArrayList<>();
        mAdapter = new MyAdapter();

        // With no signed-in user, a non-cancelable dialog finishes the activity, and onCreate
        // returns before any view lookup or mode choice. isNewCreateMode stays false and
        // editingTodo stays null, so a later save writes nothing.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.signin_first);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, id) -> {
                dialog.cancel();
                finish();
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        titleEditText = findViewById(R.id.todoeditor_title);
        dateTextView = findViewById(R.id.todoeditor_date);
        timeTextView = findViewById(R.id.todoeditor_time);
        completedCheckBox = findViewById(R.id.todoeditor_checkbox);
        recyclerView = findViewById(R.id.todoeditor_recyclerview);

        // OR with STRIKE_THRU_TEXT_FLAG sets only that bit; AND with its complement clears only
        // that bit. All other paint flags are kept.
        completedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                titleEditText.setPaintFlags(titleEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleEditText.setPaintFlags(titleEditText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }
        });

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        recyclerView.setAdapter(mAdapter);

        // Rows can be dragged vertically and swiped horizontally; getMovementFlags narrows this to
        // sub item rows.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 for the trailing input row means it can never be picked up for a
                // drag or a swipe.
                int position = viewHolder.getAdapterPosition();
                if(mAdapter.getItemViewType(position) == MyAdapter.SUBITEM_VIEW) {
                    return super.getMovementFlags(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Refusing a drop onto a row of the other type keeps the input row last. Its
                // position equals currentSubItems.size(), so swapping with it would index past the
                // list.
                if(viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }
                // Swap objects in array
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // onMove runs each time the dragged row passes a target, so list and adapter move
                // one step at a time. For example, dragging row 0 below row 2 swaps (0,1) and then
                // (1,2).
                Collections.swap(currentSubItems, fromPosition, toPosition);
                // Swap position in recyclerview
                mAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                // The int argument of onSwiped is the swipe direction, not a position, so the
                // index is read from the holder. It equals the list index because sub item rows
                // come first.
                int index = viewHolder.getAdapterPosition();
                currentSubItems.remove(index);
                mAdapter.notifyItemRemoved(index);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // In the idle state the holder passed in can be null, so the gray highlight is
                // applied only while a drag or swipe is active.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    MyAdapter.ViewHolder itemViewHolder = (MyAdapter.ViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Called when a drag or swipe ends. It restores full opacity and removes the gray
                // highlight set in onSelectedChanged.
                super.clearView(recyclerView, viewHolder);

                viewHolder.itemView.setAlpha(ALPHA_FULL);

                MyAdapter.ViewHolder itemViewHolder = (MyAdapter.ViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }

        };

        mItemTouchHelper = new ItemTouchHelper(simpleCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // The default of -1 routes a missing extra to edit mode. Any value of 0 or below also goes
        // to edit mode, where the string ID extra is read instead.
        if(getIntent().getLongExtra(TODOEDITOR_PARAMS_CREATE_DATE, -1) > 0) {
            // Create new todo
            createOnDate = Utils.getLocalDateTimeOf(
                    new Date(getIntent().getLongExtra(TODOEDITOR_PARAMS_CREATE_DATE, -1)));
            // In create mode createOnDate comes straight from the intent's milliseconds, so the
            // date and time labels are filled here and not by a snapshot.
            dateTextView.setText(mDateFormatter.format(createOnDate));
            timeTextView.setText(mTimeFormatter.format(createOnDate));
            Log.d(TAG, "create new todo on " + createOnDate.toString());
            isNewCreateMode = true;
        } else {
            // Edit existing todo
            String firestoreID = getIntent().getStringExtra(TODOEDITOR_PARAMS_FIRESTORE_ID);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference docRef = db.collection("users")
                    .document(currentUser.getUid()).collection("todos").document(firestoreID);
            // Every snapshot, including later remote changes, replaces editingTodo and redraws all
            // fields and sub items. A listen error or a missing document closes the editor. The
            // listener is removed in onDestroy.
            mTodoRegistration = docRef.addSnapshotListener((snapshot, e) -> {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    finish();
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    editingTodo = ToDo.fromDocument(snapshot);
                    initializeViewWithTodo(editingTodo);
                    // A full refresh is needed because initializeViewWithTodo can rebuild
                    // currentSubItems wholesale, not at known positions.
                    mAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "No such document");
                    finish();
                }
            });

            isNewCreateMode = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops snapshots from reaching views of a destroyed activity; in
        // create mode there is nothing to remove.
        if(mTodoRegistration != null) {
            mTodoRegistration.remove();
        }
    }

    /**
     * Set up the {@link ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initializeViewWithTodo(ToDo todo) {
        // Sets createOnDate from the stored Date, so the picker and the later save comparison
        // start from the stored value.
        createOnDate = Utils.getLocalDateTimeOf(todo.dueDate);
        dateTextView.setText(mDateFormatter.format(createOnDate));
        timeTextView.setText(mTimeFormatter.format(createOnDate));
        titleEditText.setText(todo.title);
        completedCheckBox.setChecked(todo.completed);

        if(todo.subItems != null && todo.subItems.size() > 0) {
            currentSubItems.clear();
            for(ToDoSubItem item : todo.subItems) {
                currentSubItems.add(new ToDoSubItem(item));
            }
        }
    }

    /**
     * Called from Back and Up after resignKeyboard. In create mode it adds one whole document. In
     * edit mode it collects only the fields that differ from editingTodo into a map and sends a
     * single update. Neither write is awaited before the activity finishes.
     */
    private void saveIfNessasory() {
        if(isNewCreateMode) {
            // Only new create mode
            ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
            Date date = Utils.getDateOf(createOnDate);

            ToDo todo = new ToDo();
            todo.title = titleEditText.getText().toString();
            todo.completed = completedCheckBox.isChecked();
            todo.dueDate = date;
            todo.timeZone = zoneOffset.getId();
            todo.subItems = currentSubItems;
            // Nothing is stored when both the title and the sub item list are empty. With sub
            // items but no title, the placeholder label becomes the title.
            if(todo.title.length() == 0 && (currentSubItems == null || currentSubItems.size() <= 0)) {
                // Invalid todo
                return;
            }

            if(todo.title.length() == 0) {
                todo.title = getString(R.string.no_title_label);
            }

            // Get Firestore instance
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // add lets Firestore choose the new document's ID.
            db.collection("users").document(user.getUid()).collection("todos")
                    .add(todo.toDocument());
        } else {
            // Save to server only if user changes value from original.
            if(editingTodo == null) {
                // No editingTodo is exists.
                return;
            }
            Map<String, Object> updateDoc = new HashMap<>();
            // Each field goes into updateDoc only when it differs from the last snapshot, so an
            // unchanged to-do causes no write at all.
            if(!titleEditText.getText().toString().equals(editingTodo.title)) {
                updateDoc.put("title", titleEditText.getText().toString());
            }
            if(completedCheckBox.isChecked() != editingTodo.completed) {
                updateDoc.put("completed", completedCheckBox.isChecked());
            }
            // Compare due date
            if(createOnDate == null && editingTodo.dueDate != null) {
                updateDoc.put("dueDate", FieldValue.delete());
            } else if (createOnDate != null) {
                Date date = Utils.getDateOf(createOnDate);
                if(date.compareTo(editingTodo.dueDate) != 0) {
                    updateDoc.put("dueDate", date);
                } // Date is valid but same as original date, do nothing.
            }
            // Compare subItems
            List<ToDoSubItem> originalSubItems = new ArrayList<>();
            if(editingTodo.subItems != null) {
                originalSubItems.addAll(editingTodo.subItems);
            }

            // Arrays.equals compares element by element in order, so reordering sub items also
            // counts as a change. The new list is stored as the toString of each item under
            // subItemStrings, and an empty list deletes that field.
            if(!Arrays.equals(originalSubItems.toArray(), currentSubItems.toArray())) {
                if(currentSubItems.size() > 0) {
                    List<String> subItemStrings = new ArrayList<>();
                    for(ToDoSubItem item : currentSubItems) {
                        subItemStrings.add(item.toString());
                    }
                    updateDoc.put("subItemStrings", subItemStrings);
                } else {
                    updateDoc.put("subItemStrings", FieldValue.delete());
                }
            } // Do nothing if it's no changing value.

            if(updateDoc.size() > 0) {
                // Do update if it's need to change
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                db.collection("users").document(user.getUid()).collection("todos")
                        .document(editingTodo.getFirestoreId())
                        .update(updateDoc);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.todoedit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.changetime_menu_item:
                // The picker starts at the current createOnDate; setView is applied after create
                // and before show.
                DateAndTimePickerView dateAndTimePicker = (DateAndTimePickerView) getLayoutInflater()
                        .inflate(R.layout.date_time_picker, null);
                dateAndTimePicker.setDateTime(createOnDate);
                AlertDialog dateAndTimePickerDialog = new AlertDialog.Builder(this)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // OK only updates createOnDate and the labels; the change reaches
                            // Firestore when the screen is left through saveIfNessasory. Cancel
                            // leaves createOnDate as it was.
                            createOnDate = dateAndTimePicker.getDateTime();
                            dateTextView.setText(mDateFormatter.format(createOnDate));
                            timeTextView.setText(mTimeFormatter.format(createOnDate));
                            dialog.dismiss();
                        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
                dateAndTimePickerDialog.setView(dateAndTimePicker);
                dateAndTimePickerDialog.show();
                break;
            case R.id.delete_menu_item:
                // In create mode nothing has been stored yet, and finish skips onBackPressed, so
                // no save runs either.
                if(isNewCreateMode) {
                    // Only dismiss
                    finish();
                } else {
                    // Delete from server
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_delete_todo);
                    builder.setPositiveButton(R.string.delete,
                            (dialog, id) -> {
                                dialog.cancel();
                                // The document to delete is the one named by the intent's ID
                                // extra, the same one the snapshot listener watches.
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                db.collection("users").document(user.getUid()).collection("todos")
                                        .document(getIntent().getStringExtra(TODOEDITOR_PARAMS_FIRESTORE_ID))
                                        .delete();
                                finish();
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            (dialog, id) ->  {
                                dialog.cancel();
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case android.R.id.home:
                // Moving focus to the root commits a sub item edit in progress, as in
                // onBackPressed, then saves before finishing. Returning true stops the superclass
                // from handling Up as well.
                resignKeyboard();
                saveIfNessasory();
                finish();
                return true;
        }
        // Items not handled above, and the two that break out of the switch, are passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The order matters: focus leaves any sub item field first, so its listener updates
        // currentSubItems before saveIfNessasory compares the list.
        resignKeyboard();
        saveIfNessasory();
        super.onBackPressed();
    }

    private void resignKeyboard() {
        findViewById(R.id.todoeditor_root).requestFocus();
    }

    /**
     * Positions 0 to size-1 are sub item rows, and position size() is the single input row for
     * adding a new sub item.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        static final int SUBITEM_VIEW = 0; // Viewtype#0 is for existing subitem layout
        static final int INPUT_VIEW = 1;   // Viewtype#1 is for new create input layout at last position.

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }

            void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            void onItemClear() {
                // A fully transparent color removes the gray drag highlight.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            // Done with non-empty text appends a sub item at the old size, which pushes the input
            // row down by one. With two items, the new one lands at index 2 and the input row
            // moves to 3. The field is cleared either way, and returning true consumes the action.
            if(viewType == INPUT_VIEW) {
                // For input layout
                View newView = inflater.inflate(R.layout.todoedit_input_subitem_cell, viewGroup, false);
                EditText editText = newView.findViewById(R.id.todoedit_subitem_input_textview);
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        // Create new subItem
                        String newTitle = editText.getText().toString();
                        if(newTitle.length() > 0) {
                            ToDoSubItem newItem = new ToDoSubItem(false, newTitle);
                            currentSubItems.add(newItem);
                            mAdapter.notifyItemInserted(currentSubItems.size() - 1);
                        }
                        editText.setText(null);
                        return true;
                    }
                    return false;
                });
                return new ViewHolder(newView);
            } else {
                // For existing subItem view
                View newView = inflater.inflate(R.layout.todoedit_subitem_cell, viewGroup, false);
                EditText editText = newView.findViewById(R.id.todoedit_subitem_textview);
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                    if(!hasFocus) {
                        // The layout manager gives this row's adapter position, which equals its
                        // list index. Clearing all the text and leaving the field removes the sub
                        // item; otherwise the new title is written into the list.
                        int position = mLayoutManager.getPosition(newView);
                        String title = editText.getText().toString();
                        if(title.length() == 0) {
                            // Removing item by lost focus because user deletes all character.
                            currentSubItems.remove(position);
                            notifyItemRemoved(position);
                        } else {
                            // Change string in array.
                            currentSubItems.get(position).title = title;
                        }
                    }
                });
                CheckBox checkBox = newView.findViewById(R.id.todoedit_subitem_checkbutton);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked) {
                        editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        editText.setPaintFlags(editText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    // TODO: Does it work with decline editing by backPressed ?
                    if(checkBox.isShown()) {
                        int position = mLayoutManager.getPosition(newView);
                        currentSubItems.get(position).completed = isChecked;
                    }
                });
                return new ViewHolder(newView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if(position < currentSubItems.size()) {
                return SUBITEM_VIEW;
            } else {
                // Only one item is INPUT_VIEW and it's always last item.
                return INPUT_VIEW;
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // The input row has nothing to bind, so any text typed there is kept.
            if(getItemViewType(position) == SUBITEM_VIEW) {
                // Get element from your dataset at this position
                // - replace the contents of the view with that element
                ToDoSubItem subItem = currentSubItems.get(position);
                ((EditText)viewHolder.itemView.findViewById(R.id.todoedit_subitem_textview)).setText(subItem.title);
                ((CheckBox) viewHolder.itemView.findViewById(R.id.todoedit_subitem_checkbutton)).setChecked(subItem.completed);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // One extra row for the input field, so an empty list still shows one row.
            return currentSubItems.size() + 1;
        }
    }
}
