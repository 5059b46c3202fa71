/*
 * Fills the contact screen with the "Phone_num" preference, or with the support-mail string when
 * none is stored. It then sets the app font on that text and on everything under the same parent.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fendelin.giftgift.Classes.S;

/**
 * The contact numbers that MainActivity stored, and the support mail.
 */
public class ContactUs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        ((TextView) findViewById(R.id.tv_phone)).setText(S.getPref("Phone_num", getString(R.string.support_mail)));
        S.SetFontViewGroup((ViewGroup) findViewById(R.id.tv_phone).getParent());
    }
}
