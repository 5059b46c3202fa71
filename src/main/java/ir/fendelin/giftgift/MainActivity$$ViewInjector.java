/*
 * Binds the view with id ll_info from the given source into the target activity's llInfo field on
 * inject, failing if the view is absent, and sets that field back to null on reset.
 */
package ir.fendelin.giftgift;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector<T extends ir.fendelin.giftgift.MainActivity>  implements ButterKnife.Injector<T>{

  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_info, "field 'llInfo'");
    target.llInfo = finder.castView(view, R.id.ll_info, "field 'llInfo'");
  }

  @Override 
  public void reset(T target) {
    target.llInfo = null;
  }
}
