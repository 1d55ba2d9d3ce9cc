package com.weldador.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A keypad built in code: a row with one dot per digit typed, over the digits 0-9, a delete key
 * and an OK key. The local passcode gives the code's length; digits past it are ignored. OK with
 * that many digits returns whatever was typed, OK with fewer fails and clears the row.
 */
public class PasscodeView extends LinearLayout implements View.OnClickListener {

    private final StringBuilder typed = new StringBuilder();
    private final TextView dots;
    private String localPasscode = "";
    private PasscodeViewListener listener;

    public interface PasscodeViewListener {
        void onFail();

        void onSuccess(String number);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dots = new TextView(context);
        dots.setGravity(Gravity.CENTER);
        dots.setTextSize(32);
        dots.setMinLines(1);
        addView(dots);

        GridLayout keypad = new GridLayout(context);
        keypad.setColumnCount(3);
        for (String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "OK"}) {
            Button button = new Button(context);
            button.setText(key);
            button.setOnClickListener(this);
            keypad.addView(button);
        }
        addView(keypad);
    }

    public PasscodeView setLocalPasscode(String passcode) {
        localPasscode = passcode;
        return this;
    }

    public void setListener(PasscodeViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        if (key.equals("DEL")) {
            if (typed.length() > 0) {
                typed.deleteCharAt(typed.length() - 1);
            }
        } else if (key.equals("OK")) {
            if (typed.length() == localPasscode.length()) {
                listener.onSuccess(typed.toString());
            } else {
                typed.setLength(0);
                listener.onFail();
            }
        } else if (typed.length() < localPasscode.length()) {
            typed.append(key);
        }
        dots.setText(typed.toString().replaceAll(".", "\u25CF"));
    }
}
