/*
 * Lists the users related to the current account, and a tap opens PortfolioMainFragment for the
 * chosen one. users is loaded once in onActivityCreated and backs UserAdapter. A click is checked
 * again against a fresh getRelatedUsers call before anything is pushed. listView is set in
 * onCreateView and must exist before onActivityCreated attaches the listener and adapter.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio.parent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

public class ParentSelectStudentFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public ArrayList<AppUser> users;

    /**
     * The holder caches a row's child views in its tag, so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public ImageView arrowView;
        public TextView nameView;
    }

    public class UserAdapter extends BaseAdapter {
        public UserAdapter() {
        }

        @Override
        public int getCount() {
            return ParentSelectStudentFragment.this.users.size();
        }

        @Override
        public Object getItem(int position) {
            return ParentSelectStudentFragment.this.users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item ID is simply the row position; it does not identify the user.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view. Its background and holder tag
            // are set once here and reused afterwards.
            if (convertView == null) {
                convertView = ParentSelectStudentFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow style is applied on every bind, including recycled rows.
            UIHelpers.setArrowStyle(holder.arrowView, ParentSelectStudentFragment.this.getContext());
            AppUser user = ParentSelectStudentFragment.this.users.get(position);
            // A null entry leaves the name text as it was.
            if (user != null) {
                holder.nameView.setText(user.getName());
            }
            return convertView;
        }
    }

    public ParentSelectStudentFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The raw cast needs getRelatedUsers to return an ArrayList at runtime, or a
        // ClassCastException is thrown.
        this.users = (ArrayList) AppUser.getRelatedUsers();
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(new UserAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);
        this.listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row's user must still be in a freshly fetched related-users list, compared with
        // contains and so with AppUser.equals; if not, the tap does nothing.
        if (AppUser.getRelatedUsers().contains(this.users.get(i))) {
            Fragment fragment = new PortfolioMainFragment();
            Bundle bundle = new Bundle();
            // Only the numeric ID is passed, under the "userID" key.
            bundle.putInt("userID", this.users.get(i).userID);
            fragment.setArguments(bundle);
            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_portfolio);
    }
}
