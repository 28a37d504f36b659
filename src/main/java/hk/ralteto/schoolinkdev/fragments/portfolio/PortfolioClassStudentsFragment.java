/*
 * Lists the students of the class passed in the "class" argument and opens a student's portfolio
 * on tap. onActivityCreated reads the class, fetches its students by classID, fills the students
 * field and builds the adapter on the UI thread. onItemClick maps the row position back into
 * students and hands a minimal AppUser to PortfolioPagerFragment. onResume titles the screen with
 * the class name, so selectedClass must already be set.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.ClassStudents;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassStudentsFragment extends BaseCommonListFragment {

    public Classes selectedClass;
    public ArrayList<ClassStudents> students;
    public ObjectListArrowAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Expects the Classes object that PortfolioClassFragment stores under "class".
        selectedClass = (Classes) getArguments().getSerializable("class");

        students = new ArrayList<>();
        showProgress();

        // Errors print the stack trace and hide the progress indicator.
        AppManager.getClassStudents(selectedClass.classID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                hideProgress();
            }

            @Override
            public void onData(JsonElement data) {
                JsonArray json = data.getAsJsonArray();
                // Students are parsed one per array element and kept in the server's order, which
                // the row positions follow.
                for (int i = 0; i < json.size(); i++) {
                    ClassStudents _student = APIHttpClient.parseObject(json.get(i).getAsJsonObject(), ClassStudents.class);
                    students.add(_student);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        adapter = new ObjectListArrowAdapter(getActivity(), students) {
                            @Override
                            public String getDisplayText(Object item) {
                                ClassStudents _student = (ClassStudents) item;
                                // Example: a classNumber of 5 gives a row that starts with "5 "
                                // followed by getName().
                                return _student.classNumber + " " + _student.getName();
                            }
                        };
                        listView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        ClassStudents _student = students.get(position);

        // Only the ID and the three name fields are copied into a new AppUser. The other AppUser
        // fields keep their defaults.
        AppUser user = new AppUser();
        user.userID = _student.userID;
        user.nameEng = _student.nameEng;
        user.nameChi = _student.nameChi;
        user.nameSChi = _student.nameSChi;

        PortfolioPagerFragment fragment = new PortfolioPagerFragment();
        Bundle args = new Bundle();
        // The user is passed as a serializable object under the "appUser" key.
        args.putSerializable("appUser", user);
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on selectedClass having been set in onActivityCreated, which runs before
        // onResume.
        setTitle(selectedClass.className);
    }
}
