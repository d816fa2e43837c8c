package com.belritor.awesomecal.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.utils.Utils;
import com.google.firebase.firestore.CollectionReference;

import org.junit.Test;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.JulianFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ToDoTest extends AppTestBase {

    /** Stores the document as the only to-do and reads it back as the app's queries do. */
    private static ToDo storeAndRead(Map<String, Object> doc) {
        // Each call overwrites t1, so repeated calls within one test never leave more than one
        // document.
        CollectionReference todos = userCollection("todos");
        todos.document("t1").set(doc);
        return ToDo.fromDocument(todos.get().getResult().iterator().next());
    }

    @Test
    public void documentRoundTripDerivesDayAndTime() {
        Date due = Utils.getDateOf(LocalDateTime.of(2021, 3, 14, 14, 30));
        ToDo todo = new ToDo();
        todo.dueDate = due;
        todo.timeZone = "+09:00";
        todo.title = "Shop";
        todo.completed = true;
        todo.subItems = Arrays.asList(new ToDoSubItem(true, "milk"), new ToDoSubItem(false, "eggs"));
        Map<String, Object> doc = todo.toDocument();
        // Each sub item becomes its toString form: completed milk gives "-o-milk" and open eggs
        // gives "---eggs".
        assertEquals(Arrays.asList("-o-milk", "---eggs"), doc.get("subItemStrings"));

        ToDo read = storeAndRead(doc);
        assertEquals(due, read.dueDate);
        assertEquals("+09:00", read.timeZone);
        assertEquals("Shop", read.title);
        assertTrue(read.completed);
        assertEquals("[-o-milk, ---eggs]", read.subItems.toString());
        // The day comes from the due date's local date, 14 March 2021, as a Julian day number.
        assertEquals(LocalDate.of(2021, 3, 14).getLong(JulianFields.JULIAN_DAY), read.getStartDay());
        // 14:30 gives 14 * 60 + 30 = 870 minutes.
        assertEquals(14 * 60 + 30, read.getStartTime());
        assertEquals("t1", read.getFirestoreId());
    }

    @Test
    public void emptyFieldsAreLeftOutAndUnknownSubItemsDropped() {
        ToDo bare = new ToDo();
        bare.subItems = new ArrayList<>();
        // With no due date, title or sub items, only the completed flag is written; the empty list
        // is left out.
        assertEquals(Collections.singleton("completed"), bare.toDocument().keySet());
        ToDo read = storeAndRead(bare.toDocument());
        assertNull(read.dueDate);
        assertNull(read.title);
        assertNull(read.subItems);
        // Without a due date, the derived start day stays 0.
        assertEquals(0, read.getStartDay());

        Map<String, Object> doc = new HashMap<>();
        doc.put("completed", false);
        doc.put("subItemStrings", Arrays.asList("junk", "---keep", "-x-junk"));
        // "junk" and "-x-junk" have no known prefix and are dropped, so only the open item "keep"
        // remains.
        assertEquals("[---keep]", storeAndRead(doc).subItems.toString());
        // None with a known prefix: null, not an empty list.
        doc.put("subItemStrings", Collections.singletonList("junk"));
        assertNull(storeAndRead(doc).subItems);
    }
}
