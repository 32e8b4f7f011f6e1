/*
 * The start command's host part (run by stubs/run-app, not by the test suite): starts the server
 * stand-ins of stubs/, launches the app's launcher activity under Robolectric as a user with the
 * location permission granted, runs the loopers until the screen settles, prints its status line
 * and sub line (and the activity it opened) and writes a PNG of the screen on top.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenlara.nyx.R;
import com.zenlara.nyx.mainview.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        CloudServer cloud = CloudServer.start(8080);
        AccessServer access = AccessServer.start(9500);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity shown = settle(main);
        TextView status = main.findViewById(R.id.label_status);
        TextView sub = main.findViewById(R.id.sub_status);
        System.out.println("status: " + status.getText());
        System.out.println("sub: " + sub.getText());
        if (shown != main) {
            System.out.println("opened: " + shown.getClass().getSimpleName());
        }
        File png = new File(System.getProperty("app.screenshot", "target/screen.png")).getAbsoluteFile();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        cloud.stop();
        access.stop();
    }

    /** Idles the main looper until nothing has changed for a second; returns the top activity. */
    private static Activity settle(MainActivity main) throws Exception {
        String last = null;
        long stableSince = System.nanoTime();
        Activity top = main;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent next = shadowOf(main).peekNextStartedActivity();
            if (next != null && top == main) {
                shadowOf(main).getNextStartedActivity();
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            String now = ((TextView) main.findViewById(R.id.label_status)).getText() + "|" + top;
            if (!now.equals(last)) {
                last = now;
                stableSince = System.nanoTime();
            } else if (System.nanoTime() - stableSince > 1_000_000_000L) {
                break;
            }
            Thread.sleep(20);
        }
        return top;
    }
}
