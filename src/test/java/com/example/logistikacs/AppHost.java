/*
 * Runs MainActivity under Robolectric the way a launcher would and lets the main looper finish its
 * queued work. It then prints every visible text in the view tree and renders the window into a
 * 1080×1920 PNG. Printing walks the tree depth first, so texts come out in layout order.
 */
package com.example.logistikacs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, as the README's start command runs it: launches MainActivity as a launcher
 * would, lets its looper run, prints the texts on the screen and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume before the screen is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs anything posted to the main looper during startup, so the printed texts and
        // the picture show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // The decor view has no real window here, so it is measured with an exact size; without it
        // the width and height stay zero and nothing is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw real pixels into the
        // bitmap.
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-activity.png");
    }

    private static void printTexts(View view) {
        // EditText and Button extend TextView, so input fields and buttons are printed too, and
        // views that are not shown are skipped.
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            // An empty field prints its hint in parentheses; for example, an empty password field
            // prints "(" + hint + ")". A field with no hint prints "(null)".
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "(" + textView.getHint() + ")";
            System.out.println(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
