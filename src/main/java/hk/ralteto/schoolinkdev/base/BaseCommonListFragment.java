/*
 * Gives list screens a base that inflates the common list layout and then binds the platform list
 * and empty ids, so the empty view shows whenever the adapter has no items. Item clicks go to the
 * subclass's onItemClick.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseCommonListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public LinearLayout emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView and emptyView stay null until onViewCreated has run.
        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.emptyView = (LinearLayout) view.findViewById(android.R.id.empty);
        this.listView.setEmptyView(this.emptyView);
    }
}
