/*
 * Empty abstract base Fragment that AccountsFragment and BudgetFragment extend.
 */
package com.raldavex.moneywise_free;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
}
