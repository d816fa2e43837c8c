/*
 * Boots the app's main screen under Robolectric and prints what it draws. Calendar permissions are
 * granted and CalendarProviderStandIn is registered at the calendar authority before MainActivity
 * is built, because onCreate checks the permissions and the fragments query that provider. The
 * main looper is then drained so posted work finishes before drawing. drawWindow renders the decor
 * view through a Canvas subclass that records the string of each text call before passing it on,
 * then writes the bitmap as a PNG.
 */
package com.belritor.awesomecal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import com.android.calendar.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): Robolectric, the host here, boots the Application and
 * MainActivity from the manifest with the calendar permissions granted and the calendar provider
 * stand-in registered, runs the main looper, prints the texts the window draws and saves a PNG of
 * it as target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Granted before the activity exists, so MainActivity.onCreate finds both permissions and
        // does not open the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Calendar queries the app sends to CalendarContract.AUTHORITY are answered by
        // CalendarProviderStandIn from here on.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // setup() takes the activity through create, start, resume and visible, so the window is
        // attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work, such as the month fragment commit and its layout, so the
        // drawing shows a settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        File png = new File("target/main-activity.png");
        List<String> texts = drawWindow(window, png);
        System.out.println("Texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Draws the view into a PNG file and returns the texts drawn, in drawing order. */
    public static List<String> drawWindow(View view, File png) throws Exception {
        List<String> texts = new ArrayList<>();
        // The bitmap takes the view's laid-out size; createBitmap throws on a zero width or
        // height, so the view must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each overload records exactly the drawn slice and then calls super, so the texts are
        // collected and the pixels still land in the bitmap.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                // Only the index..index+count slice is drawn, so only that is kept; a buffer
                // "Hello world" with index 6 and count 5 gives "world".
                texts.add(new String(text, index, count));
                super.drawText(text, index, count, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex,
                                    int contextCount, float x, float y, boolean isRtl, Paint paint) {
                // The context range only shapes the glyphs; the recorded text is the drawn run
                // index..index+count.
                texts.add(new String(text, index, count));
                super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                                    int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
                super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            }
        });
        // Creates the target directory relative to the working directory; an existing directory is
        // left as it is.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }
}
