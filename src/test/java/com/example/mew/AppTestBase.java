package com.example.mew;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.example.mew.adapter.AppPreference;
import com.example.mew.stub.StubServer;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up for the app's tests: the stub API server, fresh preferences, and waiting on replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected AppPreference preference;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) server = StubServer.start();
        // AppPreference keeps the first context's preferences for the whole process; each test has a new application.
        java.lang.reflect.Field instance = AppPreference.class.getDeclaredField("prefManager");
        instance.setAccessible(true);
        instance.set(null, null);
        preference = AppPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and the app's network replies) until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting");
    }

    /** Waits for the activity to start another screen, and returns its intent. */
    protected static Intent nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start the given screen, then starts it as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextScreen(from);
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits for a dialog showing the given view id, and returns the text of that view. */
    protected static String dialogText(int viewId) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(viewId);
        assertNotNull(view);
        return view.getText().toString();
    }
}
