/*
 * Lists the child pages of one parent page, whose ID arrives as the parentPageID argument. The
 * view is inflated and the list found in onCreateView, which runs before onActivityCreated fills
 * the list, so the adapter has a view to attach to. A tap opens one of three things: another list
 * one level deeper, an external viewer, or an in-app page fragment. onResume shows the parent
 * page's title.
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
import hk.ralteto.schoolinkdev.adapters.PagesAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

public class PageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public Pages parentPage;
    public List<Pages> subPages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        // Both lookups read the same parentPageID. parentPage is kept only for the title set in
        // onResume.
        parentPage = Pages.findPage(getArguments().getInt("parentPageID"));
        subPages = Pages.findSubPages(bundle.getInt("parentPageID"));

        listView.setAdapter(new PagesAdapter(getActivity(), subPages));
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
        // The position indexes subPages directly because the adapter was built from that same
        // list.
        Pages page = subPages.get(position);

        // A page with children is shown as another list rather than as content, so a tree of any
        // depth is walked with one push per level.
        if (Pages.findSubPages(page.pageID).size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("parentPageID", page.pageID);

            Fragment fragment = new PageListFragment();
            fragment.setArguments(bundle);

            ((BaseActionBarActivity)getActivity()).pushContent(fragment);
        } else {
            if (!page.openInApp) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", page.pageID);

                Fragment fragment = new PagesFragment();
                fragment.setArguments(bundle);

                ((BaseActionBarActivity) getActivity()).pushContent(fragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(parentPage.getPageTitle());
    }
}
