/*
 * Import list row that looks up its text1, text2 and checkbox children once inflation finishes. It
 * forwards the Checkable calls to that checkbox, so a list view's check state shows in the box.
 * The getters return null until onFinishInflate has run.
 */
package com.telrorix.compass.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrorix.compass.R;

/** Checkable list item layout used in the import list. */
public class ImportView extends RelativeLayout implements Checkable {
    TextView primaryText = null;
    TextView secondaryText = null;
    CheckBox checkBox = null;

    public ImportView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CheckBox getCheckBox() {
        return this.checkBox;
    }

    public TextView getText1() {
        return this.primaryText;
    }

    public TextView getText2() {
        return this.secondaryText;
    }

    @Override
    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.primaryText = findViewById(R.id.text1);
        this.secondaryText = findViewById(R.id.text2);
        this.checkBox = findViewById(R.id.checkbox);

        // The checkbox takes no clicks or focus, so touches go to the row and the list sets its
        // state through setChecked.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        
        // The enabled state is pushed to each direct child, so the texts and the checkbox grey out
        // together.
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            v.setEnabled(e);
        }

        // Don't allow focus if the view isn't enabled.
        if (e == false) {
            // Focus is removed when disabled, but enabling again does not restore it.
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
    }

    @Override
    public void toggle() {
        this.checkBox.toggle();
    }
}
