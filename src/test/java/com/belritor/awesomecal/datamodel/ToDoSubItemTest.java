/*
 * Checks the string form of a to-do sub item. The form is a three-character prefix, "-o-" for
 * completed or "---" for open, followed by the title, and fromString reverses it.
 */
package com.belritor.awesomecal.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToDoSubItemTest {

    @Test
    public void stringFormKeepsStateAndTitleAndRejectsUnknownPrefix() {
        assertEquals("-o-Buy milk", new ToDoSubItem(true, "Buy milk").toString());
        assertEquals("---Eggs", new ToDoSubItem(false, "Eggs").toString());

        ToDoSubItem done = ToDoSubItem.fromString("-o-Buy milk");
        assertTrue(done.completed);
        assertEquals("Buy milk", done.title);
        // A title that itself starts like a prefix survives the round trip.
        ToDoSubItem open = ToDoSubItem.fromString(new ToDoSubItem(false, "-o-x").toString());
        assertFalse(open.completed);
        assertEquals("-o-x", open.title);
        // An empty title after a valid prefix is allowed.
        assertEquals("", ToDoSubItem.fromString("---").title);

        // A string with no known prefix, or one shorter than three characters, gives null instead
        // of an item.
        assertNull(ToDoSubItem.fromString("Buy milk"));
        assertNull(ToDoSubItem.fromString("-x-Buy milk"));
        assertNull(ToDoSubItem.fromString("--"));
    }
}
