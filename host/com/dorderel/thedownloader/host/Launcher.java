/*
 * The app's start on this machine, where Robolectric is its host. It does the host's part and no
 * more: binds FasterDownloadsService as the system would, starts the manifest's launcher activity,
 * idles the main looper, prints what the screen shows and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dorderel.thedownloader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs under Robolectric with native graphics, so View.draw paints real pixels into the Bitmap
 * below; the single test method lets surefire run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FasterDownloadsService service = Robolectric.setupService(FasterDownloadsService.class);
        // Registers the service's binder for its component, so when the activity calls bindService
        // for FasterDownloadsService its connection receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FasterDownloadsService.class), service.onBind(null));
        // The manifest's launcher intent; if the package has no launcher activity this is null and
        // the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
        // Gives threads the activity started time to post their work with runOnUiThread, which the
        // idle call then runs on the paused main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen of " + main.getSimpleName());
        System.out.println("Action bar title: " + activity.getActionBar().getTitle());
        Menu menu = new MenuBuilder(activity);
        ((SherlockActivity) activity).onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        View root = activity.getWindow().getDecorView();
        print(root);

        // Exact 480 by 800 measure and layout give the view tree the same size as the bitmap it is
        // drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE is skipped with its whole
     * subtree. Buttons are TextViews, so their labels print too.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("Text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
