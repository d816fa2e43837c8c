package com.belritor.awesomecal.todoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.R;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TodoEditActivityTest extends AppTestBase {

    /**
     * A Long value goes in as a Long extra (the creation date). Any other value is cast to String,
     * so a type other than Long or String throws ClassCastException.
     */
    private TodoEditActivity open(String extra, Object value) {
        Intent intent = new Intent(app, TodoEditActivity.class);
        if (value instanceof Long) intent.putExtra(extra, (Long) value);
        else intent.putExtra(extra, (String) value);
        TodoEditActivity activity = Robolectric.buildActivity(TodoEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The text field of a sub-item row or, at the last position, of the input row. */
    private static EditText row(TodoEditActivity activity, int position, int id) {
        RecyclerView rows = activity.findViewById(R.id.todoeditor_recyclerview);
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row, which
        // would make this throw NullPointerException.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Empties a sub-item's text while it has focus, then leaves with Up or Back. */
    private static void emptySubItemAndLeave(TodoEditActivity activity, int position, boolean up) {
        EditText field = row(activity, position, R.id.todoedit_subitem_textview);
        assertTrue(field.requestFocus());
        field.setText("");
        // Up goes through the options menu as a click on android.R.id.home; Back calls
        // onBackPressed directly.
        if (up) shadowOf(activity).clickMenuItem(android.R.id.home);
        else activity.onBackPressed();
        idle();
    }

    /**
     * Copies only those of the four checked fields that the document holds, so a removed field is
     * missing from the map rather than mapped to null. Null means no document has this id.
     */
    private static Map<String, Object> stored(String id) {
        for (DocumentSnapshot doc : userCollection("todos").get().getResult()) {
            if (doc.getId().equals(id)) {
                Map<String, Object> fields = new HashMap<>();
                for (String key : new String[]{"title", "completed", "dueDate", "subItemStrings"}) {
                    if (doc.contains(key)) fields.put(key, doc.get(key));
                }
                return fields;
            }
        }
        return null;
    }

    @Test
    public void editSavesOnlyChangedFieldsAndDropsEmptiedSubItems() {
        Date due = new Date(1615700000000L);
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", "Shop");
        doc.put("completed", false);
        doc.put("dueDate", due);
        doc.put("subItemStrings", Arrays.asList("---a", "-o-b"));
        userCollection("todos").document("t1").set(doc);
        // The shared map's list is swapped after t1 is set, so t2 and t3 each get only "---only"
        // while t1 keeps both sub-items, as its later assert shows.
        doc.put("subItemStrings", Collections.singletonList("---only"));
        userCollection("todos").document("t2").set(doc);
        userCollection("todos").document("t3").set(doc);

        TodoEditActivity editor = open(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, "t1");
        // Changed elsewhere while the editor is open and before it hears of it: not overwritten.
        Map<String, Object> remote = new HashMap<>();
        remote.put("title", "Remote");
        userCollection("todos").document("t1").update(remote);
        // Emptying sub-item 0 and pressing Back is expected to drop "---a" and keep "-o-b",
        // leaving the remote title, completed flag and due date as they were.
        emptySubItemAndLeave(editor, 0, false);
        Map<String, Object> t1 = stored("t1");
        assertEquals("Remote", t1.get("title"));
        assertEquals(Collections.singletonList("-o-b"), t1.get("subItemStrings"));
        assertEquals(false, t1.get("completed"));
        assertEquals(due, t1.get("dueDate"));

        editor = open(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, "t2");
        ((CheckBox) editor.findViewById(R.id.todoeditor_checkbox)).setChecked(true);
        // The only sub-item is emptied and Up is used; the field is then expected to be absent
        // rather than an empty list, and the checked box is saved as completed.
        emptySubItemAndLeave(editor, 0, true);
        Map<String, Object> t2 = stored("t2");
        assertFalse(t2.containsKey("subItemStrings"));
        assertEquals(true, t2.get("completed"));
        assertEquals("Shop", t2.get("title"));

        // Sub-items left unchanged are not written over a change made elsewhere.
        editor = open(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, "t3");
        // remote still holds the title change, so this update also sets t3's title to "Remote".
        remote.put("subItemStrings", Collections.singletonList("---other"));
        userCollection("todos").document("t3").update(remote);
        editor.onBackPressed();
        assertEquals(Collections.singletonList("---other"), stored("t3").get("subItemStrings"));
    }

    @Test
    public void deleteRemovesTheTodoAndTheClosedEditorStopsListening() {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", "Shop");
        doc.put("completed", false);
        doc.put("dueDate", new Date(1615700000000L));
        userCollection("todos").document("t1").set(doc);
        ActivityController<TodoEditActivity> controller = Robolectric.buildActivity(TodoEditActivity.class,
                new Intent(app, TodoEditActivity.class).putExtra(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, "t1")).setup();
        TodoEditActivity editor = controller.get();
        shadowOf(editor).clickMenuItem(R.id.delete_menu_item);
        // button1 is the dialog's positive button; clicking it confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertNull(stored("t1"));
        assertTrue(editor.isFinishing());

        // Restored elsewhere after the editor closed: the closed editor hears nothing.
        controller.pause().stop().destroy();
        doc.put("title", "Restored");
        userCollection("todos").document("t1").set(doc);
        idle();
        // The title is still the one loaded before the delete, so no snapshot of the restored
        // document reached the destroyed editor.
        assertEquals("Shop", editor.editingTodo.title);
    }

    @Test
    public void newTodoNeedsATitleOrASubItem() {
        long created = 1615700000000L;
        // Left at once with only a creation date: no document may be written, so the collection is
        // still empty.
        open(TodoEditActivity.TODOEDITOR_PARAMS_CREATE_DATE, created).onBackPressed();
        assertFalse(userCollection("todos").get().getResult().iterator().hasNext());

        TodoEditActivity editor = open(TodoEditActivity.TODOEDITOR_PARAMS_CREATE_DATE, created);
        // With no sub-items yet, the input row is at position 0.
        EditText input = row(editor, 0, R.id.todoedit_subitem_input_textview);
        input.setText("milk");
        // Done on the input row adds "milk", which is expected to be stored as "---milk", the only
        // sub-item.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.onBackPressed();
        Iterator<?> docs = userCollection("todos").get().getResult().iterator();
        DocumentSnapshot doc = (DocumentSnapshot) docs.next();
        assertFalse(docs.hasNext());
        // No title was typed, so the saved title is expected to be the no_title_label string and
        // the due date the creation-date extra.
        assertEquals(app.getString(R.string.no_title_label), doc.getString("title"));
        assertEquals(Collections.singletonList("---milk"), doc.get("subItemStrings"));
        assertEquals(new Date(created), doc.getDate("dueDate"));
    }
}
