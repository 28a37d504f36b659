/*
 * Lists the child booking pages of the page whose ID arrives as the parentPageID argument, and
 * titles the screen with that parent page. onCreateView inflates the layout and keeps the list
 * view, which onActivityCreated then fills through PagesAdapter from subPages. Clicking a row
 * either pushes another instance of this screen for that child or opens BookingPagesFragment for
 * it, so the nesting follows the page tree to any depth.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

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
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;

import java.util.List;

public class BookingPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreateView, which runs before onActivityCreated, so it is ready when the adapter is
     * attached.
     */
    public ListView listView;
    /**
     * Child pages in row order; PagesAdapter draws them and onItemClick indexes them by the same
     * position.
     */
    public List<BookingPages> subPages;
    public BookingPages parentPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle must be set before this fragment is shown; if the parentPageID key
        // is absent, getInt reads it as 0.
        parentPage = BookingPages.findPage(this.getArguments().getInt("parentPageID"));
        subPages = BookingPages.findSubPages(bundle.getInt("parentPageID"));

        listView.setAdapter(new PagesAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes subPages directly, because this list has no fixed rows ahead of the
        // pages. The host activity must be a BaseActionBarActivity for the pushContent casts
        // below.
        BookingPages subPage = subPages.get(position);
        // A page with children pushes another copy of this list, and a leaf opens its content.
        if (BookingPages.findSubPages(subPage.pageID).size() > 0) {
            Bundle args = new Bundle();
            args.putInt("parentPageID", subPage.pageID);
            Fragment fragment = new BookingPageListFragment();
            fragment.setArguments(args);
            ((BaseActionBarActivity) this.getActivity()).pushContent(fragment);
        } else {
            Bundle args = new Bundle();
            args.putInt("pageID", subPage.pageID);
            Fragment fragment = new BookingPagesFragment();
            fragment.setArguments(args);
            ((BaseActionBarActivity) this.getActivity()).pushContent(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // parentPage was looked up in onActivityCreated, which runs before onResume.
        this.setTitle(parentPage.getPageTitle());
    }

    public class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return subPages.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the page; click handling reads subPages directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookingPageListFragment.ViewHolder holder;

            // A new row inflates the layout once and keeps its views in the ViewHolder tag for
            // reuse when the view is recycled.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_pages, parent, false);

                holder = new BookingPageListFragment.ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);
            } else {
                holder = (BookingPageListFragment.ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrow, getContext());

            BookingPages page = subPages.get(position);
            holder.title.setText(page.getPageTitle());
            // Every row gets the same sub-page icon, whether or not the child has children of its
            // own.
            holder.categoryIcon.setImageResource(R.drawable.ic_subpage);
            return convertView;
        }
    }

    /**
     * Caches one row's views so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView categoryIcon;
        public ImageView arrow;
    }
}
