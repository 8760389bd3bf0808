/*
 * Opens screens the way a launcher would and checks the views a user sees on them. launch asks the
 * package manager for this package's MAIN/LAUNCHER activities and builds the one that matches the
 * class through Robolectric's full setup, so a screen missing from the manifest fails the test
 * instead of starting anyway. The other test classes start their screens through it too. The two
 * tests print the command list and the sale buttons to standard output and assert their counts,
 * names and visibility.
 */
package com.example.lklmpos_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.centerm.mpos.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each screen from the manifest's launcher entries, as a launcher does, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    public static <T extends Activity> T launch(Class<T> screen) {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // The activity receives the same intent, now aimed at the matched class, and setup
                // takes it through its lifecycle to a visible screen before get returns it.
                return Robolectric.buildActivity(screen, main.setClassName(context, info.activityInfo.name)).setup().get();
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry in the manifest");
    }

    @Test
    public void commandTestScreen() {
        CommadTestActivity screen = launch(CommadTestActivity.class);
        Spinner commands = screen.findViewById(R.id.et_command);
        for (int i = 0; i < commands.getCount(); i++) {
            System.out.println("command " + i + ": " + commands.getItemAtPosition(i));
        }
        // 39 entries, positions 0 to 38, which the command tests select by index.
        assertEquals(39, commands.getCount());
        assertEquals("getVersion", commands.getItemAtPosition(0));
        assertEquals("reportDisperseTMK", commands.getItemAtPosition(38));
        TextView run = screen.findViewById(R.id.tv_docommand);
        System.out.println("run label: " + run.getText());
        assertTrue(run.isClickable() && run.isShown());
        assertTrue(screen.findViewById(R.id.tv_send).isShown() && screen.findViewById(R.id.tv_receive).isShown());
    }

    @Test
    public void saleTradeScreen() {
        MposActivity screen = launch(MposActivity.class);
        // The sale buttons are found as the siblings of curTipD; every child is cast to TextView,
        // so any other kind of view in that parent fails the test.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.curTipD).getParent();
        assertEquals(18, buttons.getChildCount());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            System.out.println(screen.getResources().getResourceEntryName(button.getId()) + ": " + button.getText());
            assertTrue(button.getText().length() > 0 && button.getVisibility() == View.VISIBLE);
        }
    }
}
