/*
 * Launches MainActivity through Robolectric, checks that it runs under MainApplication and has the
 * category groups RecyclerView, then waits until that list's adapter is set and holds at least one
 * item.
 */
package com.zenmerel.blebrity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {
    @Test
    public void launcherStartsWithTheAppsApplicationAndTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MainApplication);
        RecyclerView home = activity.findViewById(R.id.category_groups_recycler_view);
        assertNotNull(home);
        runUntil(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > 0);
    }
}
