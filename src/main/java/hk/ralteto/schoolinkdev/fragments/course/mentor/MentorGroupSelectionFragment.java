/*
 * Lists the mentor groups for the active course semester and opens a student list for the group
 * the user taps. On activity creation it posts the user ID and the active semester ID to the
 * mentor-group endpoint. The response callback parses each group and appends it and its name to
 * two parallel lists, then sets the list adapter on the UI thread. A tap uses its row position to
 * index the group list, so both lists must stay in the same order. The title gains the user's name
 * when the held user is not equal to the default user.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

import okhttp3.FormBody;

public class MentorGroupSelectionFragment extends BaseCommonListFragment {

    /**
     * Set to the default user on activity creation; onResume compares it with the default user to
     * choose the title.
     */
    public AppUser user;
    /**
     * Parallel to mentorGroupNames: index i of each list describes the same group, and onItemClick
     * relies on that.
     */
    public ArrayList<MentorGroup> mentorGroups;
    public ArrayList<String> mentorGroupNames;

    public static MentorGroupSelectionFragment newInstance(AppUser u) {
        Bundle b = new Bundle();
        b.putInt("userID", u.userID);
        MentorGroupSelectionFragment f = new MentorGroupSelectionFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();
        mentorGroups = new ArrayList<>();
        mentorGroupNames = new ArrayList<>();

        int userID = user.userID;
        int courseSemesterID = CourseSemesters.getActiveSemester().courseSemesterID;
        AppManager.GetJsonCallback onGet = new AppManager.GetJsonCallback() {
            @Override
            public void onData(JsonElement json) {
                // A null response leaves both lists empty, and no adapter is set.
                if(json != null) {
                    JsonObject jobj = json.getAsJsonObject();
                    JsonArray jsonMentorGroups = jobj.get("mentorGroups").getAsJsonArray();

                    for (int i = 0; i < jsonMentorGroups.size(); i++) {
                        JsonObject mentorGroupJson = jsonMentorGroups.get(i).getAsJsonObject();
                        MentorGroup mentorGroup = APIHttpClient.parseObject(mentorGroupJson, MentorGroup.class);

                        mentorGroups.add(mentorGroup);
                        mentorGroupNames.add(mentorGroup.mentorGroupName);
                    }

                    // Views must be changed on the UI thread, so the adapter is set there rather
                    // than directly in the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CommonListArrowAdapter(getActivity(), mentorGroupNames));
                        }
                    });

                }
            }

            @Override
            public void onError(Exception ex) {

            }
        };

        FormBody.Builder form = new FormBody.Builder();
        form.add("userID", Integer.toString(userID));
        form.add("courseSemesterID", Integer.toString(courseSemesterID));
        APIHttpClient.post("/api/getMentorGroups", form.build(), new AppManager.GetJsonHandler(onGet));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i maps straight to mentorGroups because the adapter was built from
        // mentorGroupNames in the same order.
        final MentorGroup mgroup = mentorGroups.get(i);
        pushFragment(MentorGroupStudentSelectionFragment.newInstance(mgroup));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Own mentor view gets the plain title; another user's gets " - " and that user's name
        // appended.
        if(AppUser.getDefaultUser().equals(user)) {
            setTitle(getString(R.string.course_mentor));
        } else {
            setTitle(getString(R.string.course_mentor) + " - " + user.getName());
        }
    }
}
