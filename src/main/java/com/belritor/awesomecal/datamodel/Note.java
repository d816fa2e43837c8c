package com.belritor.awesomecal.datamodel;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Note {
    public int noteDay;
    public String title;
    public String body;
    public List<String> photos;
    public static final String THUMNAIL_PREFIX = "thumbnail_";

    private String firestoreId;

    public String getFirestoreId(){
        return firestoreId;
    }


    public Map<String,Object> toDocument(){
        Map<String,Object> doc = new HashMap<>();
        doc.put("noteDay",noteDay);
        if (title != null){
            doc.put("title",title);
        }
        if (body != null){
            doc.put("body",body);
        }
        // An empty photo list is left out, exactly as a null one is.
        if (photos != null && photos.size() > 0){
            doc.put("photos",photos);
        }
        return doc;
    }

    public static Note fromDocument(DocumentSnapshot ds){
        Note note = ds.toObject(Note.class);
        note.firestoreId = ds.getId();
        return note;
    }
}
