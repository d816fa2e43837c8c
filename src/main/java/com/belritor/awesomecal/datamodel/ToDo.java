/*
 * Represents a to-do stored in Firestore. fromDocument reads the stored fields, parses the
 * sub-item strings, and then derives startDay and startTime from dueDate. startDay and startTime
 * are never written to the document. They change only through updateDueDateDrivenData, so that
 * method must be called again whenever dueDate is changed.
 */
package com.belritor.awesomecal.datamodel;

import com.google.firebase.firestore.DocumentSnapshot;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.JulianFields;

public class ToDo {
    public Date dueDate;
    public String timeZone;
    private int startDay;
    private int startTime;
    public String title;
    public boolean completed;
    public List<ToDoSubItem> subItems;

    private String firestoreId;


    public String getFirestoreId(){
        return firestoreId;
    }

    public int getStartDay(){
        return startDay;
    }

    public int getStartTime(){
        return startTime;
    }

    /**
     * If dueDate is null, the previous values stay in place (0 for a new object). For example, a
     * due date at 14:30 local time gives startTime 14*60+30 = 870 minutes, and startDay is that
     * date's Julian day number.
     */
    public void updateDueDateDrivenData(){
        if (dueDate == null){
            return;
        }
        LocalDateTime dueDateTime = Utils.getLocalDateTimeOf(dueDate);
        startDay = (int)dueDateTime.getLong(JulianFields.JULIAN_DAY);
        startTime = dueDateTime.getHour() * 60 + dueDateTime.getMinute();
    }


    public Map<String,Object> toDocument(){
        Map<String,Object> doc = new HashMap<>();
        if (dueDate != null){
            doc.put("dueDate", dueDate);
        }
        if (timeZone != null){
            doc.put("timeZone",timeZone);
        }
        if (title != null){
            doc.put("title",title);
        }
        // completed is written even when it is false. Other fields are written only when they are
        // set.
        doc.put("completed", completed);
        if (subItems != null && subItems.size() > 0){
            List<String> items = new ArrayList<>();
            for (ToDoSubItem item : subItems) {
                items.add(item.toString());
            }
            doc.put("subItemStrings",items);
        }
        return doc;
    }

    public static ToDo fromDocument(DocumentSnapshot ds){
        ToDo todo = new ToDo();
        todo.firestoreId = ds.getId();
        todo.dueDate = ds.getDate("dueDate");
        todo.timeZone = ds.getString("timeZone") ;
        todo.title = ds.getString("title");
        todo.completed = ds.getBoolean("completed");

        if (ds.contains("subItemStrings")){
            List<String> itemStrings = (List<String>)ds.get("subItemStrings");
            List<ToDoSubItem> subItems = new ArrayList<>();
            for (String string : itemStrings) {
                ToDoSubItem subItem = ToDoSubItem.fromString(string);
                if (subItem != null){
                    subItems.add(subItem);
                }
            }
            if (subItems.size() > 0){
                todo.subItems = subItems;
            }
        }

        // Runs last so that startDay and startTime reflect the dueDate just read.
        todo.updateDueDateDrivenData();

        return todo;
    }
}
