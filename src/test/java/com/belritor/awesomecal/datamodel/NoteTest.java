package com.belritor.awesomecal.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belritor.awesomecal.AppTestBase;
import com.google.firebase.firestore.CollectionReference;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class NoteTest extends AppTestBase {

    @Test
    public void emptyFieldsAreLeftOutAndIdIsReadBack() {
        Note note = new Note();
        note.noteDay = 2459288;
        note.title = "Diary";
        note.photos = new ArrayList<>();
        // The empty photo list and the null body are both omitted, leaving only noteDay and title.
        assertEquals(new HashSet<>(Arrays.asList("noteDay", "title")), note.toDocument().keySet());
        note.body = "text";
        note.photos = Collections.singletonList("a.jpg");
        // With a body and one photo, all four fields are written.
        assertEquals(4, note.toDocument().size());

        note.body = null;
        CollectionReference notes = userCollection("notes");
        notes.document("n1").set(note.toDocument());
        Note read = Note.fromDocument(notes.get().getResult().iterator().next());
        assertEquals("n1", read.getFirestoreId());
        assertEquals(2459288, read.noteDay);
        assertEquals("Diary", read.title);
        // The body was omitted from the stored map, so it reads back as null.
        assertNull(read.body);
        assertEquals(Collections.singletonList("a.jpg"), read.photos);
    }
}
