/*
 * Supplies the calendar's three kinds of items, events, to-dos and notes, each fetched for a range
 * given by a start date and an end date.
 */
package com.belritor.awesomecal.datamodel;

import java.util.List;

import org.threeten.bp.LocalDate;

public interface CalendarDataSource {
    List<CalendarEvent> getCalendarEvents(LocalDate startDate, LocalDate endDate);
    List<ToDo> getTodos(LocalDate startDate, LocalDate endDate);
    List<Note> getNotes(LocalDate startDate, LocalDate endDate);
}
