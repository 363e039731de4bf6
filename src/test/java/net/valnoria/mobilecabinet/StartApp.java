/*
 * Runs the app once on this machine under Robolectric, with native graphics on a fixed 411 by 891
 * dp xhdpi screen, against the replacement servers. run seeds a demo account, starts the app, logs
 * in, then switches the pager to the free Wi-Fi page. After each step save draws the window into a
 * bitmap and writes it as a PNG.
 */
package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on this machine against the replacement servers and saves each screen it
 * reaches as a PNG under target/screens/. Run: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp extends AppTestCase {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() throws IOException {
        // The last argument is now in Unix seconds plus twenty days, 20 × 86400 = 1,728,000
        // seconds.
        sApi.addAccount("demo", "demo", "100200", 350.5, "руб.", "Домашний 100",
                System.currentTimeMillis() / 1000 + 20 * 86400L);
        MainActivity main = startApp();
        save(main, "1-start");

        connectWifi("HomeNet");
        AppSteps.logIn(main, "demo", "demo");
        save(main, "2-cabinet");

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(ViewPagerAdapter.ITEM_FREEWIFI, false);
        idle();
        save(main, "3-freewifi");
    }

    private static void save(Activity activity, String name) throws IOException {
        // Drains pending work so layout has happened. The size check comes first because a bitmap
        // cannot be created with zero width or height.
        idle();
        View decor = activity.getWindow().getDecorView();
        assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screens if it is missing. An existing PNG of the same name is
        // overwritten, and PNG is lossless, so the quality value 100 has no effect.
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
