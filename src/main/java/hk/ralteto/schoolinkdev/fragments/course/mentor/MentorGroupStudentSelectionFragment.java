/*
 * Shows the usernames of one mentor group's students and opens the course main screen for the
 * tapped student. The group arrives serialized in the fragment arguments. Its students list feeds
 * both the displayed names and, by row position, the tapped student. A tap copies that student's
 * ID, type, names and preferred language into a new AppUser, which is passed to the course
 * fragment under the "appUser" key.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;

import java.util.ArrayList;

public class MentorGroupStudentSelectionFragment extends BaseCommonListFragment {

    public MentorGroup mentorGroup;
    public ArrayList<String> studentNames;

    public static MentorGroupStudentSelectionFragment newInstance(MentorGroup mentorGroup) {
        Bundle b = new Bundle();
        b.putSerializable("mentorGroup", mentorGroup);
        MentorGroupStudentSelectionFragment f = new MentorGroupStudentSelectionFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mentorGroup = (MentorGroup)getArguments().getSerializable("mentorGroup");
        studentNames = new ArrayList<>();
        // Names are added in students order, so row i in the list is students.get(i) in
        // onItemClick.
        for(int i = 0; i < mentorGroup.students.size(); i++) {
            MentorGroup.MentorUsers s = mentorGroup.students.get(i);
            String name = s.username;
            studentNames.add(name);
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), studentNames));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Fragment mainf = new CourseMainFragment();
        Bundle bundle = new Bundle();
        MentorGroup.MentorUsers t = mentorGroup.students.get(i);
        // Only the fields copied below are set on this AppUser; every other field keeps its
        // default value.
        AppUser tappUser = new AppUser();
        tappUser.userID = t.userID;
        tappUser.userTypeID = t.userTypeID;
        tappUser.nameEng = t.nameEng;
        tappUser.nameChi = t.nameChi;
        tappUser.nameSChi = t.nameSChi;
        tappUser.preferredLanguage = t.preferredLanguage;
        bundle.putSerializable("appUser", tappUser);
        mainf.setArguments(bundle);

        pushFragment(mainf);
    }
}
