/*
 * Fills a student spinner with the related users, plus the default user unless its tab is hidden,
 * and reloads records for whichever user is picked. onViewCreated finds the spinner before
 * onActivityCreated fills it, and the listener casts this fragment to CheckInRecordsFragment, so
 * the fragment must be one.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordsFragment extends BaseFragment {
    public Spinner spinner;
    /**
     * Parallel to userNames: spinner position i selects userIds.get(i).
     */
    public List<Integer> userIds = new ArrayList<>();
    public List<String> userNames = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser defaultUser = AppUser.getDefaultUser();
        List<AppUser> users = AppUser.getRelatedUsers();
        if (!defaultUser.hideUserTab()) {
            // The default user is appended last, after the related users.
            users.add(defaultUser);
        }
        userIds.clear();
        userNames.clear();
        for (AppUser user : users) {
            userIds.add(user.userID);
            userNames.add(user.getName());
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, userNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                CheckInRecordsFragment fragment = (CheckInRecordsFragment) BaseRecordsFragment.this;
                // On INVALID_POSITION the previous userId is kept, but records still reload.
                if(pos != -1) {
                    fragment.userId = fragment.userIds.get(pos);
                }
                fragment.loadRecords();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting the first entry makes the listener load that user's records once the spinner
        // lays out.
        spinner.setSelection(0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinner = (Spinner) view.findViewById(R.id.selectStudent);
    }


}
