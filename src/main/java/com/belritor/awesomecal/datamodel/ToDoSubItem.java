/*
 * Represents one checklist line of a to-do, a done flag plus a title. It is encoded as a single
 * string with a three-character prefix. For example, a completed "Milk" becomes "-o-Milk" and
 * fromString turns that back into the same item. A string with an unknown prefix gives null.
 * equals and hashCode both use the flag and the title, so equal items have equal hashes.
 */
package com.belritor.awesomecal.datamodel;

import java.util.Objects;

public class ToDoSubItem {
    public boolean completed;
    public String title;

    private static final String PREFIX_COMPLETED = "-o-";
    private static final String PREFIX_UNCOMPLETED = "---";


    @Override
    public String toString(){
        // A null title gives the prefix followed by "null", because of string concatenation.
        if (completed){
            return PREFIX_COMPLETED + title;
        }else{
            return PREFIX_UNCOMPLETED + title;
        }
    }


    @Override
    public boolean equals(Object other){
        if (!(other instanceof ToDoSubItem)){
            return false;
        }
        ToDoSubItem item = (ToDoSubItem) other;
        return completed == item.completed && Objects.equals(title, item.title);
    }

    @Override
    public int hashCode(){
        return Objects.hash(completed, title);
    }


    public ToDoSubItem(boolean completed, String title){
        this.completed = completed;
        this.title = title;
    }

    /**
     * Copies both fields into a new item.
     */
    public ToDoSubItem(ToDoSubItem copyFrom){
        this(copyFrom.completed, copyFrom.title);
    }

    public static ToDoSubItem fromString(String string){
        // substring(3) strips the prefix; both prefixes are exactly three characters long. For
        // example, "---" alone yields an open item with an empty title.
        if (string.startsWith(PREFIX_COMPLETED)){
            return new ToDoSubItem(true, string.substring(3));
        }
        else if (string.startsWith(PREFIX_UNCOMPLETED)){
            return new ToDoSubItem(false, string.substring(3));
        }
        else{
            return null;
        }
    }
}
