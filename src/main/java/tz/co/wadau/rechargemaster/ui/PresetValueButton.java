/*
 * A radio button that keeps a carrier name, shown as its label, and a SIM slot index, stored as a
 * string.
 */
package tz.co.wadau.rechargemaster.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * One SIM card to recharge on: shows its carrier name and keeps its slot index.
 */
public class PresetValueButton extends AppCompatRadioButton {

    private String carrierName, simSlotIndex;

    public PresetValueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
        // Going through this setter keeps the label and carrierName equal; calling setText alone
        // would change only the label.
        setText(carrierName);
    }

    public String getSimSlotIndex() {
        return simSlotIndex;
    }

    public void setSimSlotIndex(String simSlotIndex) {
        // Only stored; unlike the carrier name, it is never shown.
        this.simSlotIndex = simSlotIndex;
    }
}
