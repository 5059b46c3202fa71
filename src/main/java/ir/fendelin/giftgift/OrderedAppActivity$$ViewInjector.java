/*
 * Binds three views of OrderedAppActivity by id into its spC, cbPay and btnPrice fields for
 * ButterKnife.inject, and nulls those fields again in reset.
 */
package ir.fendelin.giftgift;

import android.view.View;

import butterknife.ButterKnife;

public class OrderedAppActivity$$ViewInjector<T extends ir.fendelin.giftgift.OrderedAppActivity> implements ButterKnife.Injector<T> {
    /**
     * Each view is looked up in source and then cast to the field's type; the quoted field name
     * only goes into the error ButterKnife raises when the view is missing or has the wrong type.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.sp_count, "field 'spC'");
        target.spC = finder.castView(view, R.id.sp_count, "field 'spC'");
        view = finder.findRequiredView(source, R.id.cb_payment, "field 'cbPay'");
        target.cbPay = finder.castView(view, R.id.cb_payment, "field 'cbPay'");
        view = finder.findRequiredView(source, R.id.btn_price, "field 'btnPrice'");
        target.btnPrice = finder.castView(view, R.id.btn_price, "field 'btnPrice'");
    }

    /**
     * Only the three fields are cleared; the views themselves are not touched.
     */
    @Override public void reset(T target) {
        target.spC = null;
        target.cbPay = null;
        target.btnPrice = null;
    }
}
