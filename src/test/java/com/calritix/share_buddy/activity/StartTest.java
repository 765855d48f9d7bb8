/*
 * Checks the app's start path: Splash shows its version, then after a delay starts either the
 * terms screen or Home. launch() builds Splash, runs one second of main-looper time, and returns
 * the next started intent. The test accepts the terms on the first start, checks that Home opens
 * with three tabs, and then launches again to check that a later start goes straight to Home.
 */
package com.calritix.share_buddy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.Declaration;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestBase {

    private Intent launch() {
        shadowOf(app()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("v 3.0.0.6", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // One second of looper time lets Splash's delayed start run; without it no intent would
        // have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity removes the intent it returns, so each launch reads its own start
        // and not an older one.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void firstRunAsksForTheTermsThenHomeOpensAndLaterStartsGoStraightHome() {
        Intent next = launch();
        assertEquals(Declaration.class.getName(), next.getComponent().getClassName());

        Declaration declaration = Robolectric.buildActivity(Declaration.class, next).setup().get();
        declaration.findViewById(R.id.btAgree).performClick();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Home screen = Robolectric.buildActivity(Home.class, home).setup().get();
        assertEquals(3, ((TabLayout) screen.findViewById(R.id.home_tablayout)).getTabCount());

        // This second launch runs after the agree click in the same test, and it must skip
        // Declaration.
        assertEquals(Home.class.getName(), launch().getComponent().getClassName());
    }
}
