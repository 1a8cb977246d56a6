/*
 * The first part always runs; the second runs only when the system property press is "connect".
 * Between the steps, the main looper is idled so posted work finishes before the window is printed
 * or drawn.
 */
package com.github.telrilix.rccarclient.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.discovery.DiscoveryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of a start on this machine, where Robolectric stands in for Android: it builds
 * MainActivity, lets it settle, prints the controls on screen and saves target/screenshot.png. Not a
 * test of the app (Surefire's default run leaves it out). With -Dpress=connect it also presses
 * connect, runs the DiscoveryService that the dialog starts on a Wi-Fi network of loopback
 * (127.0.0.1/8), prints the dialog and saves target/screenshot-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen:");
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "target/screenshot.png");

        if (!"connect".equals(System.getProperty("press")))
            return;
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0x000000ff;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        activity.findViewById(R.id.button_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DiscoveryService.class, started).create().startCommand(0, 1);
        // 3000 / 100 + 20 = 50 passes of 100 ms, about 5 s, which covers the 3 s answer window
        // plus slack for the final broadcasts.
        for (int i = 0; i < DiscoveryService.ANSWER_TIMEOUT_MS / 100 + 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Fragment dialogFragment = activity.getSupportFragmentManager().findFragmentByTag("SelectDevice");
        Dialog dialog = ((DialogFragment) dialogFragment).getDialog();
        System.out.println("Device dialog:");
        print(dialog.getWindow().getDecorView());
        save(dialog.getWindow().getDecorView(), "target/screenshot-dialog.png");
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown())
            return;
        // Ids above 0x7f000000 belong to the app's own resources and have entry names; text views
        // without such an id are printed by their text only, if they have any.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View view, String path) throws Exception {
        // A bitmap the size of the view as laid out; createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
