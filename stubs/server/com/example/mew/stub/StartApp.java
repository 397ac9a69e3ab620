// The local start (not a test): starts the stub API server, launches SplashScreen under Robolectric,
// follows every screen the app starts by itself, prints each name, saves target/start.png of the
// last one, then stops the server. Run it with the README's start command.
package com.example.mew.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.example.mew.SplashScreen;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            while (screen != null) {
                System.out.println("screen: " + screen.getClass().getSimpleName());
                Intent next = null;
                for (int i = 0; i < 100 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                    next = shadowOf(screen).getNextStartedActivity();
                }
                if (next == null) {
                    View root = screen.getWindow().getDecorView();
                    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(picture));
                    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("saved target/start.png");
                    screen = null;
                } else {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
            }
        } finally {
            server.stop();
        }
    }
}
