package ir.fendelin.giftgift;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SignupActivity$$ViewInjector<T extends SignupActivity>
		implements ButterKnife.Injector<T> {
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = (View) finder.findRequiredView(source, R.id.tv_forget_pass,
				"field 'tvForgot'");
		target.tvForgot = (TextView) finder.castView(view, R.id.tv_forget_pass, "field 'tvForgot'");
	}

	@Override
	public void reset(T target) {
		target.tvForgot = null;
	}
}
