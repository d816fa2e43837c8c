/*
 * Checks that BasicMonthViewFragment, added to a bare FragmentActivity, opens on the first day of
 * the current month. It also checks that moveToDate switches to the month holding the given date.
 * The shown title is the first text StartApp.drawWindow returns for the fragment's view, which is
 * also given a PNG path under target.
 */
package com.belritor.awesomecal.monthview;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import java.io.File;

public class BasicMonthViewFragmentTest extends AppTestBase {
    @Test
    public void opensOnTheCurrentMonthAndJumpsToADate() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BasicMonthViewFragment fragment = BasicMonthViewFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Calls the base class's idle() before state is read, here and again after moveToDate.
        idle();
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        assertEquals(month, fragment.getCurrentDate());
        assertEquals(title(month), shownTitle(fragment));

        fragment.moveToDate(LocalDate.of(2031, 7, 19), false);
        idle();
        // Any day of July 2031 lands the view on 1 July.
        assertEquals(LocalDate.of(2031, 7, 1), fragment.getCurrentDate());
        assertEquals(title(LocalDate.of(2031, 7, 1)), shownTitle(fragment));
    }

    private static String title(LocalDate month) {
        // The expected title is the abbreviated month and four-digit year in the default locale.
        return month.format(DateTimeFormatter.ofPattern("MMM yyyy"));
    }

    /** The first text the list draws: the title of the month on screen. */
    private static String shownTitle(BasicMonthViewFragment fragment) throws Exception {
        return StartApp.drawWindow(fragment.getView(), new File("target/basic-month-view.png")).get(0);
    }
}
