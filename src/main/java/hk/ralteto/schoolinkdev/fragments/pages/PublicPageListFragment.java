/*
 * Lists the pages returned by Pages.findAllPages(true) and routes a tap the same way the child
 * page list does. The list view is found in onViewCreated, which runs before onActivityCreated
 * builds the adapter from pages and sets the app background on it. Unlike the child list, this
 * fragment sets no title.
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
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

/**
 * Page list fragment that can be viewed by the public
 */
public class PublicPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public List<Pages> pages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pages = Pages.findAllPages(true);

        listView.setAdapter(new PagesAdapter(getActivity(), pages));
        listView.setOnItemClickListener(this);
        UIHelpers.setAppBackground(getActivity(), listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_pages, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds this same list, so position indexes it directly.
        Pages page = pages.get(position);

        // Pages with children open a PageListFragment for that page, so deeper levels use the
        // child list rather than this public one. Leaf pages open externally when openInApp is
        // false, and otherwise open in a PagesFragment keyed by pageID.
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

                ((BaseActionBarActivity)getActivity()).pushContent(fragment);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run before onActivityCreated uses listView. It reads the view returned by
        // onCreateView.
        listView = (ListView)view.findViewById(android.R.id.list);
    }
}
