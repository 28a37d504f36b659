/*
 * Lists the default user's classes for viewing student records and opens a class's student list on
 * tap. Classes are fetched through AppManager.getClasses. Its callback fills the classes field,
 * then builds the adapter on the UI thread over that same list. onItemClick indexes classes by row
 * position, so the list order and the adapter order must stay the same. The chosen class goes to
 * PortfolioClassStudentsFragment as the serializable "class" argument.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassFragment extends BaseCommonListFragment {

    public ArrayList<Classes> classes;
    public ObjectListArrowAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser defaultUser = AppUser.getDefaultUser();

        classes = new ArrayList<>();
        // The progress indicator stays on screen until one of the callbacks hides it.
        showProgress();

        AppManager.getClasses(defaultUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                // On error the progress indicator is hidden and the list stays empty.
                e.printStackTrace();
                hideProgress();
            }

            @Override
            public void onData(JsonElement data) {
                JsonArray json = data.getAsJsonArray();
                // Each array element is parsed into a Classes object and appended in the order the
                // server sent it.
                for (int i = 0; i < json.size(); i++) {
                    Classes _class = APIHttpClient.parseObject(json.get(i).getAsJsonObject(), Classes.class);
                    classes.add(_class);
                }

                // View changes are posted with runOnUiThread, so the adapter and the empty text
                // are set on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        adapter = new ObjectListArrowAdapter(getActivity(), classes) {
                            @Override
                            public String getDisplayText(Object item) {
                                // Each row shows only the class name.
                                return ((Classes) item).className;
                            }
                        };
                        listView.setAdapter(adapter);
                        // An empty result sets the empty view's text to no_data.
                        if (classes.size() == 0) {
                            TextView emptyText = emptyView.findViewById(R.id.emptyText);
                            emptyText.setText(R.string.no_data);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Classes _class = classes.get(position);

        Bundle args = new Bundle();
        // The key "class" must match the one PortfolioClassStudentsFragment reads.
        args.putSerializable("class", _class);

        PortfolioClassStudentsFragment fragment = new PortfolioClassStudentsFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_view_student_records);
    }
}
