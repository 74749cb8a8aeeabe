/*
 * Fragment base that answers back presses by passing itself to BackHandlerHelper and returning
 * what it reports.
 */
package com.pririvan.totalk.ui.base;

import com.pririvan.totalk.util.BackHandlerHelper;
import com.pririvan.totalk.util.BackPressListener;

public abstract class BackHandledFragment extends BaseFragment
        implements BackPressListener {
	
	@Override
	public boolean onBackPressed() {
	    return BackHandlerHelper.handleBackPressed(this);
	}
}
