/*
 * Walks the app from Splash through each screen it launches, printing every screen's visible texts
 * and saving a PNG of it. start loops over three steps: it builds and starts each service the app
 * queued, idles the main looper for two seconds, and then either builds the next started activity
 * or taps Agree. The walk ends when neither happens. show gathers the texts through collect and
 * draws the decor view.
 */
package com.calritix.share_buddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calritix.share_buddy.activity.Splash;
import com.calritix.share_buddy.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start example, not a test: starts the server stand-in, points the app at it and
 * launches Splash under Robolectric, doing the host's part (answering the permission prompt,
 * starting what the app starts). Each screen's texts are printed and drawn to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start().useAsAppServer();
        // The overlay permission is granted before Splash is built, so Splash's check finds it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        show(screen);
        while (true) {
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric runs no service by itself, so each queued service is built from its
                // own Intent and started once, with flags 0 and start id 1.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            // Two seconds of main-looper time lets posted work and network replies be delivered
            // before the next started screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                // The first run stops at the terms: the example taps Agree, as a user would.
                View agree = screen.findViewById(R.id.btAgree);
                // With no new screen and no Agree button, the loop ends at the first screen that
                // neither starts another nor shows the terms.
                if (agree == null) break;
                agree.performClick();
                continue;
            }
            // The new activity is built from the app's own Intent, so it gets the extras the app
            // sent. The previous activity is left as built.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(screen);
        }
    }

    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " ==" + texts);
        // The bitmap is sized from the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named by the activity's simple class name, so a screen shown twice overwrites
        // its earlier PNG.
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, unlike the shared collect, which appends every visible
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
