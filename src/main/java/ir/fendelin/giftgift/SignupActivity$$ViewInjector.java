/*
 * Binds the tv_forget_pass view onto the activity's tvForgot field through the ButterKnife finder,
 * failing when that view is absent, and clears the field again in reset.
 */
package ir.fendelin.giftgift;

import android.view.View;

import butterknife.ButterKnife;

public class SignupActivity$$ViewInjector<T extends SignupActivity>
		implements ButterKnife.Injector<T> {
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.tv_forget_pass,
				"field 'tvForgot'");
		target.tvForgot = finder.castView(view, R.id.tv_forget_pass, "field 'tvForgot'");
	}

	@Override
	public void reset(T target) {
		target.tvForgot = null;
	}
}
