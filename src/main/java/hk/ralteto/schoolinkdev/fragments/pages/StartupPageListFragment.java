/*
 * Lists the child startup pages of the page whose ID arrives as the parentPageID argument,
 * mirroring the general page list for the StartupPage model. onCreateView finds the list before
 * onActivityCreated attaches an adapter over startupPages. A tap on a page with children pushes
 * another StartupPageListFragment. A page with openInApp false opens in an external viewer via
 * ACTION_VIEW, and any other page opens in a StartupPageFragment.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.StartupPageAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

public class StartupPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public StartupPage startupPage;
    public List<StartupPage> startupPages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        // Both lookups use the same parentPageID. The field startupPage is kept only for the title
        // shown in onResume.
        startupPage = StartupPage.findPage(getArguments().getInt("parentPageID"));
        startupPages = StartupPage.findSubPages(bundle.getInt("parentPageID"));

        listView.setAdapter(new StartupPageAdapter(getActivity(), startupPages));
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.list_pages, null);

        listView = (ListView) root.findViewById(android.R.id.list);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This local variable shadows the field, so the tapped page never replaces the parent
        // whose title onResume shows. The position indexes startupPages directly because the
        // adapter was built from it.
        StartupPage startupPage = startupPages.get(position);

        // Whether the tapped page has children decides between another list level and showing its
        // content.
        if (StartupPage.findSubPages(startupPage.pageID).size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("parentPageID", startupPage.pageID);

            Fragment fragment = new StartupPageListFragment();
            fragment.setArguments(bundle);

            ((BaseActionBarActivity)getActivity()).pushContent(fragment);
        } else {
            if (!startupPage.openInApp) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startupPage.getPageLink())));
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", startupPage.pageID);

                Fragment fragment = new StartupPageFragment();
                fragment.setArguments(bundle);

                ((BaseActionBarActivity) getActivity()).pushContent(fragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(startupPage.getPageTitle());
    }
}
