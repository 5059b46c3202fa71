/*
 * Displays the "Refer_link" preference, which is empty when none is stored, and offers it to other
 * apps as plain text through the system chooser.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.fendelin.giftgift.Classes.S;

/**
 * Shows the referral link that login stored, and shares it.
 */
public class ReferActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);
        // final so that the click listener below can capture it; the link is read once, so a
        // change while the screen is open is neither shown nor shared.
        final String link = S.getPref("Refer_link", "");
        TextView tv = (TextView) findViewById(R.id.tv);
        tv.setText(link);
        S.setTypeFace(tv);
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
                // The chooser always asks the user, and it carries the share intent as its
                // EXTRA_INTENT, where the tests read it back.
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            }
        });
    }
}
