package ir.torravel.prestashop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user does: the stand-in shop runs, SplashActivity opens, and the screen it leads to is
 * printed and saved as target/start.png. Run with: mvn -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample extends ShopTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("shop: http://localhost:" + server.port + server.path);
        Activity screen = startApp();
        View root = screen.getWindow().getDecorView();
        // "Best sellers" appears once the home page's data has been shown.
        waitFor(() -> texts(root).contains("Best sellers"));
        // Picasso hands over its images after short delays on the looper's clock: let two seconds of it pass.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The looper's clock does not move the image threads, so they get real time here as
            // well.
            Thread.sleep(30);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : texts(root)) if (!text.trim().isEmpty()) System.out.println("  " + text);
        File png = new File("target/start.png");
        // The root must already be laid out, because a zero width or height makes createBitmap
        // throw. With the configured qualifiers, 411 x 891 dp at xxhdpi (3x) is about 1233 x 2673
        // px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
