package cc.cysavia.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric is the phone. Starts the service stand-in, launches
 * VpnApp and MainActivity with the device's part that Robolectric lacks (Harness.device), prints
 * the screen's texts and saves target/screen.png. With -Dsession=NAME it first plays the login page's part for that session of stubs/service.json.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    Harness.server();
    VpnApp app = (VpnApp) RuntimeEnvironment.getApplication();
    Harness.device(app);
    if (System.getProperty("session") != null) Harness.signIn(System.getProperty("session"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    Harness.await(() -> !app.updates.busy);
    Harness.drain(app);
    System.out.println("SCREEN: " + String.join(" | ", Harness.texts(root)));
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    try (FileOutputStream output = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, output); }
    System.out.println("SCREENSHOT: target/screen.png");
  }
}
