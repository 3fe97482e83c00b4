/*
 * Launches the splash screen twice. With no stored user, it must show the social view, fill the
 * five CommonUtilities lookup lists and offer Facebook. With a signed-in account, it must move on
 * to the dashboard.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorbetra.swaponceandroid.utils.CommonUtilities;

import org.junit.Test;

/** Issue 2 and 6.1: the app's start. */
public class SplashStartTest extends AppTest {

    @Test
    public void noStoredUserShowsTheChoicesAndLoadsTheLookupLists() {
        SplashActivity splash = launch(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.socialView).getVisibility());
        // Only the country and social lists are awaited, yet the other three are asserted at once,
        // so they must be filled by the time these two are.
        waitFor("lookup lists", () -> CommonUtilities.lstCountry.length() > 0 && CommonUtilities.lstSocial.length() > 0);
        assertTrue(CommonUtilities.lstAccountType.length() > 0);
        assertTrue(CommonUtilities.lstRepresents.length() > 0);
        assertTrue(CommonUtilities.lstNotification.length() > 0);
        String screen = shown(splash);
        System.out.println("First screen shows:\n" + screen);
        assertTrue(screen, screen.contains("Facebook"));
    }

    @Test
    public void aStoredUserGoesStraightToTheDashboard() throws Exception {
        signIn(newAccount("Stored User"));
        launch(SplashActivity.class);
        follow(DashboardActivity.class);
    }
}
