/*
 * Follows the launch end to end and shows its result. It starts the service, runs PartyApp, hands
 * the intent PartyApp started to the grouping screen, prints every visible text and draws the
 * screen to a PNG. If a dialog is still showing, its texts are printed after the screen's and it
 * is drawn over the dimmed screen. Native graphics and the fixed 360 by 720 dp qualifier make the
 * drawing produce real pixels at a known size.
 */
package com.teltario.wifip2p.networkgrouping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as Android would: launches PartyApp against the real service, follows the intent it
 * starts, prints the texts of the screen reached (its open dialog too) and writes that screen to
 * target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.startService(); // bound by the action com.teltario.wifip2p.creategroup
        PartyApp partyApp = Robolectric.setupActivity(PartyApp.class);
        // PartyApp's work posted to the main looper must run before the intent it started is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(partyApp).getNextStartedActivity();
        System.out.println("PartyApp started: " + next.getAction());
        // Building the screen from the intent PartyApp chose gives it the same action a real
        // launch would.
        GroupMainMenuActivity screen = Robolectric
                .buildActivity(GroupMainMenuActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; a dismissed one left as the latest is neither
        // printed nor drawn.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("-- dialog --");
            printTexts(dialogView);
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialogView != null) {
            // Alpha 0x80 is 128 of 255, so the screen is darkened by about half beneath the
            // dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            // This centres the dialog: a 1080-pixel-wide root and a 900-pixel-wide dialog give an
            // offset of 90.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f,
                    (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so the printout holds only what the screen shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
