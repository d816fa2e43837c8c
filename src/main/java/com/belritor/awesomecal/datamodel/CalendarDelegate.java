/*
 * Callbacks for user actions: showing an existing event, to-do or note, asking to add one of them
 * on a given day, and tapping a date in a month view.
 */
package com.belritor.awesomecal.datamodel;

import com.belritor.awesomecal.monthview.BasicMonthView;

import org.threeten.bp.LocalDate;

public interface CalendarDelegate {
    void onShowEvent(CalendarEvent event);
    void onAddEventAction(LocalDate day);
    void onShowTodo(ToDo todo);
    void onAddTodoAction(LocalDate day);
    void onShowNote(Note note);
    void onAddNoteAction(LocalDate day);
    void onClickMonthViewDate(BasicMonthView monthView, LocalDate day);
}
