package tz.co.wadau.rechargemaster.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Holds the SIM buttons and keeps one of them checked.
 */
public class PresetRadioGroup extends RadioGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View group, View view, boolean isChecked, int position);
    }

    public PresetRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tells the listener of each button that becomes checked, by a tap or by setChecked(true).
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view = findViewById(checkedId);
                if (view != null) {
                    listener.onCheckedChanged(group, view, true, indexOfChild(view));
                }
            }
        });
    }
}
