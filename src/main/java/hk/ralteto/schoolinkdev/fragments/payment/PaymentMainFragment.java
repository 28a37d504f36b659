/*
 * Entry point for payments: builds a list of user names, then either shows it or goes straight to
 * the one relevant payment page. onActivityCreated fills names, defaultUser and relatedUsers.
 * onItemClick later reads them and maps a tapped row back to a user in the same order. A chosen
 * user reaches PaymentBalanceFragment through a "userID" argument.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public class PaymentMainFragment extends BaseCommonListFragment {

    public AppUser defaultUser;
    public List<AppUser> relatedUsers;
    public ArrayList<String> names;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        defaultUser = AppUser.getDefaultUser();

        names = new ArrayList<>();
        // The default user is listed first, and only when it has a payment permission. onItemClick
        // relies on this when it offsets row positions by one.
        if (defaultUser.canViewClassPayment() || defaultUser.canMakePayment())
            names.add(defaultUser.getName());

        relatedUsers = AppUser.getRelatedUsers();
        for (AppUser user : relatedUsers)
            names.add(user.getName());

        // With one name or none, no list is shown. Example: the default user can only make
        // payments and has no related users, so names holds one entry and the last branch opens
        // that user's balance. With no permissions and no related users, the last branch falls
        // back to the default user.
        if (names.size() > 1)
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
        else if (defaultUser.canViewClassPayment())
            switchFragment(new PaymentClassFragment());
        else {
            Bundle args = new Bundle();
            args.putInt("userID", (relatedUsers.isEmpty() ? defaultUser : relatedUsers.get(0)).userID);

            PaymentBalanceFragment fragment = new PaymentBalanceFragment();
            fragment.setArguments(args);
            switchFragment(fragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if (defaultUser.canViewClassPayment() || defaultUser.canMakePayment()) {
            // Example: the default user is listed and row 2 is tapped, so relatedUsers.get(1) is
            // opened.
            if (position == 0) {
                if (defaultUser.canViewClassPayment())
                    pushFragment(new PaymentClassFragment());
                else
                    pushBalanceFragment(defaultUser);
            } else
                pushBalanceFragment(relatedUsers.get(position - 1));
        } else
            pushBalanceFragment(relatedUsers.get(position));
    }

    public void pushBalanceFragment(AppUser user) {
        Bundle args = new Bundle();
        args.putInt("userID", user.userID);

        PaymentBalanceFragment fragment = new PaymentBalanceFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_account_balance);
    }
}
