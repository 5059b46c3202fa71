/*
 * Rewrites an amount field after every edit so that its digits stay grouped by thousands, using
 * S.getdecformat for the grouping.
 */
package ir.fendelin.giftgift.Classes;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the digits of an amount by thousands while it is typed: 1234567 shows as 1,234,567.
 */
public class CurrencyTextWatcher implements TextWatcher {

    /**
     * Set while this watcher edits the text itself, because s.replace calls afterTextChanged again
     * and that nested call must return at once.
     */
    private boolean busy = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (busy)
            return;
        // Commas and every other non-digit go first, so "1,2345" becomes "12345" and is regrouped
        // as "12,345"; a typed dot is dropped as well.
        String digits = s.toString().replaceAll("[^0-9]", "");
        String grouped = digits.length() == 0 ? "" : S.getdecformat(digits);
        if (!grouped.equals(s.toString())) {
            busy = true;
            s.replace(0, s.length(), grouped);
            busy = false;
        }
    }
}
