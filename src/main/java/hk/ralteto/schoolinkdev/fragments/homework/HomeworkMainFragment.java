/*
 * Lists the users whose homework pages can be opened and opens a HomeworkWebFragment for the
 * chosen one. The default user comes first if they may submit or manage homework, followed by
 * related users who may submit it. With fewer than two names it skips the list and switches
 * straight to that page. The opened page receives the user's ID through the "userID" argument.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;

import java.util.ArrayList;
import java.util.List;

public class HomeworkMainFragment extends BaseCommonListFragment {

    public List<AppUser> relatedUsers;
    public ArrayList<String> displayNames;
    public AppUser defaultUser;

    public void openHomework(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", user.userID);
        HomeworkWebFragment homeworkWebFragment = new HomeworkWebFragment();
        homeworkWebFragment.setArguments(bundle);
        pushFragment(homeworkWebFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.defaultUser = AppUser.getDefaultUser();

        this.displayNames = new ArrayList<>();

        if (this.defaultUser.canSubmitHomework() || this.defaultUser.canManageHomework()) {
            this.displayNames.add(this.defaultUser.getName());
        }
        // Only related users who can submit homework are kept, so onItemClick indexes the same
        // list the names were built from.
        this.relatedUsers = new ArrayList<>();
        for (AppUser user : AppUser.getRelatedUsers()) {
            if (user.canSubmitHomework()) {
                this.relatedUsers.add(user);
                this.displayNames.add(user.getName());
            }
        }
        // With zero or one entry that user's page is opened; with no entry it is the default
        // user's.
        if (this.displayNames.size() > 1) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), this.displayNames));
        } else {
            Bundle bundle = new Bundle();
            // For example, a default user who may neither submit nor manage homework plus one
            // qualifying related user gives one name and one related user, so the related ID is
            // used. A qualifying default user alone gives one name and no related users, so the
            // default ID is used.
            bundle.putInt("userID", this.displayNames.size() == 1 && this.relatedUsers.size() == 1 ? this.relatedUsers.get(0).userID : this.defaultUser.userID);
            HomeworkWebFragment homeworkWebFragment = new HomeworkWebFragment();
            homeworkWebFragment.setArguments(bundle);
            // Uses switchFragment here, whereas a tap on the list uses pushFragment.
            switchFragment(homeworkWebFragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the default user only when they were listed; otherwise positions map
        // straight onto relatedUsers. For example, a listed default user and two related users
        // give positions 0, 1 and 2 for the default user, relatedUsers[0] and relatedUsers[1].
        if (this.defaultUser.canSubmitHomework() || this.defaultUser.canManageHomework()) {
            if (position == 0) {
                openHomework(this.defaultUser);
            } else {
                openHomework(this.relatedUsers.get(position - 1));
            }
        } else {
            openHomework(this.relatedUsers.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(HWSetting.hwSetting().getName());
    }
}
