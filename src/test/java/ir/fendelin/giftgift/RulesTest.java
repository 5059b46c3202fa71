/*
 * Checks the rules the screens rely on: Gregorian-to-Jalali dates, thousands grouping through
 * S.getdecformat and CurrencyTextWatcher, and how S.purchases turns Gson-parsed server replies
 * into history rows. The purchase tests assume an empty table at the start (isFirst) and read rows
 * back newest first. The getById(2) check further assumes row ids start at 1.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.gson.Gson;

import ir.fendelin.giftgift.Classes.CurrencyTextWatcher;
import ir.fendelin.giftgift.Classes.GsonPurchase;
import ir.fendelin.giftgift.Classes.GsonPurchaseHistory;
import ir.fendelin.giftgift.Classes.JalaliCalendar;
import ir.fendelin.giftgift.Classes.ObjectPurchased;
import ir.fendelin.giftgift.Classes.S;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: purchase history rows, Persian dates, amount formatting. */
public class RulesTest extends AppTest {

    /**
     * The month is shifted to the zero-based form GregorianCalendar takes, so jalali(2015, 3, 21)
     * means 21 March 2015. The time is noon, which keeps the instant away from midnight so a
     * time-zone offset cannot move it to the next or previous day.
     */
    private static String jalali(int y, int m, int d) {
        return new JalaliCalendar().getJalaliDate(new GregorianCalendar(y, m - 1, d, 12, 0).getTime());
    }

    @Test
    public void jalaliDatesAcrossMonthAndLeapYearEnds() {
        // Month 6 of 1394 has 31 days and month 7 starts on 23 September. Month 12 ends on day 29
        // in 1394 but on day 30 in 1395, so the year after 19 March 2016 starts on 20 March and
        // runs to 20 March 2017.
        assertEquals("1394/01/01", jalali(2015, 3, 21));
        assertEquals("1394/06/31", jalali(2015, 9, 22));
        assertEquals("1394/07/01", jalali(2015, 9, 23));
        assertEquals("1394/12/29", jalali(2016, 3, 19));
        assertEquals("1395/01/01", jalali(2016, 3, 20));
        assertEquals("1395/12/30", jalali(2017, 3, 20));
        // The Gregorian leap day, 29 February 2000, maps to 1378/12/10.
        assertEquals("1378/12/10", jalali(2000, 2, 29));
    }

    @Test
    public void amountsAreGroupedByThousands() {
        // Grouping is idempotent: an already grouped "1,234,567" stays the same and "999" needs no
        // comma. A BigDecimal drops its trailing zero ("30000.50" becomes "30,000.5"), and
        // non-numeric input such as "null" comes back unchanged.
        assertEquals("1,234,567", S.getdecformat("1234567"));
        assertEquals("1,234,567", S.getdecformat("1,234,567"));
        assertEquals("999", S.getdecformat("999"));
        assertEquals("30,000.5", S.getdecformat(new BigDecimal("30000.50")));
        assertEquals("null", S.getdecformat("null"));

        EditText et = new EditText(RuntimeEnvironment.getApplication());
        // The watcher regroups the whole text after each edit. Appending 8 to "1,234,567" must
        // yield "12,345,678", so the old commas are dropped before regrouping.
        et.addTextChangedListener(new CurrencyTextWatcher());
        et.setText("1234567");
        assertEquals("1,234,567", et.getText().toString());
        et.getText().append("8");
        assertEquals("12,345,678", et.getText().toString());
    }

    @Test
    public void historyRowsAreKeptOncePerPurchaseCode() {
        GsonPurchaseHistory h = new Gson().fromJson("{title:'PSN $20',paymentgateway:bank,paymentref:R1,purchasecode:P1,"
                + "datetime:'2015-01-02',egoods:'CODE-1',totalprice:940000}", GsonPurchaseHistory.class);
        // isFirst is true here because nothing has been stored yet in this test.
        assertTrue(S.purchases.isFirst());
        S.purchases.insert(h);
        S.purchases.insert(h);
        h.purchasecode = "P2";
        h.datetime = "2015-03-04";
        S.purchases.insert(h);
        // The P2 row comes first because getAll lists the newest row first. The older row maps
        // title to item, egoods to redeem and totalprice to the string "940000", with isWallet
        // false.
        List<ObjectPurchased> all = S.purchases.getAll();
        assertEquals(2, all.size());
        assertEquals("P2", all.get(0).purchaseCode);
        assertEquals("PSN $20", all.get(1).item);
        assertEquals("CODE-1", all.get(1).redeem);
        assertEquals("940000", all.get(1).price);
        assertFalse(all.get(1).isWallet);
        assertEquals(all.get(1).purchaseCode, S.purchases.getById(all.get(1).id).purchaseCode);
        // An unknown id returns an object with a null purchase code, not a null reference.
        assertNull(S.purchases.getById(999).purchaseCode);

        // deleteFirst removes exactly one of the two rows.
        S.purchases.deleteFirst(h);
        assertEquals(1, S.purchases.getAll().size());
    }

    @Test
    public void paymentResultsFillRedeemOrTextFromTheFirstNonEmptyList() {
        Gson gson = new Gson();
        GsonPurchase codes = gson.fromJson("{datetime:'2015-05-06',result:{paymentgateway:bank,paymentref:R7,purchasecode:P7,totalprice:'9400',"
                + "egoods:[{title:PSN,data:[{title:c,value:A},{title:d,value:X}]},{title:PSN,data:[{value:B}]}],virtuals:[{title:V,text:T}]}}", GsonPurchase.class);
        // Only the first data value of each egoods entry is kept, A from the first and B from the
        // second, so X is dropped. Because egoods is not empty, the virtuals are ignored and text
        // stays empty.
        S.purchases.insert(codes, true);
        ObjectPurchased row = S.purchases.getAll().get(0);
        assertEquals("PSN", row.item);
        assertEquals("A\nB\n", row.redeem);
        assertEquals("", row.text);
        assertEquals("2015-05-06", row.date);

        // With an empty egoods list, the virtual texts fill text instead, and item is the first
        // virtual's title.
        GsonPurchase virtual = gson.fromJson("{datetime:d,result:{purchasecode:P8,egoods:[],virtuals:[{title:Gems,text:T1},{title:Gems,text:T2}]}}", GsonPurchase.class);
        ObjectPurchased v = S.purchases.convertGSONToObjPurchased(virtual);
        assertEquals("Gems", v.item);
        assertEquals("T1\nT2\n", v.text);
        GsonPurchase custom = gson.fromJson("{datetime:d,result:{purchasecode:P9,customcart:[{title:App,note:N}]}}", GsonPurchase.class);
        // P9 is the second row stored in this test, so it has id 2. Its customcart note becomes
        // text, and a missing totalprice is stored as "0".
        S.purchases.insert(custom, false);
        assertEquals("N\n", S.purchases.getById(2).text);
        assertEquals("0", S.purchases.getById(2).price);
    }
}
