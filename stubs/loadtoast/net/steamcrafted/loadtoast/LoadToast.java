package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the LoadToast library, which no registry here serves. show() puts a small loading
 * label over the top of the activity's content; success() turns it into a green success label and
 * error() into a red error label, and either removes it after a moment.
 */
public class LoadToast {

    private final ViewGroup content;
    private final TextView label;

    public LoadToast(Context context) {
        content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setPadding(32, 16, 32, 16);
    }

    public void show() {
        label.setText("Loading...");
        label.setBackgroundColor(Color.DKGRAY);
        content.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void success() {
        end("Success", Color.rgb(46, 125, 50));
    }

    public void error() {
        end("Error", Color.rgb(198, 40, 40));
    }

    private void end(String text, int colour) {
        label.setText(text);
        label.setBackgroundColor(colour);
        label.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(label);
            }
        }, 1500);
    }
}
