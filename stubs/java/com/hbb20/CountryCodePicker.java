// Stand-in for the com.hbb20 country code picker view (only 2.7.x is served, built on androidx).
// It shows the selected calling code, Uganda's 256 first, and splits a full number into a known
// calling code and the local part.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class CountryCodePicker extends TextView {
    private static final String[] CALLING_CODES = {"256", "254", "255", "250", "257", "211", "243", "27", "44", "1"};

    private String selectedCountryCode = CALLING_CODES[0];
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSelectedCountryCode();
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public void setFullNumber(String fullNumber) {
        String digits = fullNumber.replaceFirst("^\\+", "");
        for (String code : CALLING_CODES) {
            if (digits.startsWith(code)) {
                selectedCountryCode = code;
                digits = digits.substring(code.length());
                break;
            }
        }
        showSelectedCountryCode();
        if (carrierNumberEditText != null) {
            carrierNumberEditText.setText(digits);
        }
    }

    private void showSelectedCountryCode() {
        setText("+" + selectedCountryCode);
    }
}
