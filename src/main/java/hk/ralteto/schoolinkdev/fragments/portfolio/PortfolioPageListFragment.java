/*
 * Shows the child pages of one portfolio page as a list and drills down on a tap. onCreateView
 * finds the list view first. onActivityCreated then loads the parent page and its sub pages from
 * the parentPageID argument and attaches the adapter. A tapped page that has children opens
 * another instance of this list, and a page without children opens PortfolioPagesFragment with its
 * ID.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

import java.util.List;

public class PortfolioPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener
{
	public List<PortfolioPages> subPages;
	public PortfolioPages parentPage;
	public ListView pageList;


	@Override public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bArgs = getArguments();

		// Both lookups use the parentPageID argument, so the fragment needs arguments that hold
		// it.
		parentPage = PortfolioPages.findPage(getArguments().getInt("parentPageID"));
		subPages = PortfolioPages.findSubPages(bArgs.getInt("parentPageID"));

		// The adapter is attached here because pageList is assigned in onCreateView, which runs
		// before this callback.
		pageList.setAdapter(new PagesAdapter());
		pageList.setOnItemClickListener(this);
	}
	@Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_pages, null);
		pageList = (ListView)v.findViewById(android.R.id.list);
		return v;
	}

	public class PagesAdapter extends BaseAdapter
	{
		@Override public int getCount() {
			return subPages.size();
		}

		/**
		 * getItem returns the position and every item ID is 0; the click handler reads subPages by
		 * position instead.
		 */
		@Override public Object getItem(final int position) {
			return position;
		}

		@Override public long getItemId(final int position) {
			return 0;
		}

		@Override public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;

			// A new row view gets its views looked up once and stored in a ViewHolder tag, and a
			// recycled row reuses that holder.
			if (convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
				holder = new ViewHolder();
				holder.titleText = (TextView)convertView.findViewById(android.R.id.text1);
				holder.categoryIcon = (ImageView)convertView.findViewById(R.id.categoryIcon);
				holder.arrowIcon = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			UIHelpers.setArrowStyle(holder.arrowIcon, getContext());

			PortfolioPages portfolioPage = subPages.get(position);
			holder.titleText.setText(portfolioPage.getPageTitle());

			holder.categoryIcon.setImageResource(R.drawable.ic_subpage);

			return convertView;
		}
	}
	public static class ViewHolder
	{
		public TextView titleText;
		public ImageView categoryIcon;
		public ImageView arrowIcon;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		PortfolioPages portfolioPage = subPages.get(i);

		// The tapped page's child count picks the target: any children push another list keyed by
		// parentPageID, and none pushes the page view keyed by pageID.
		int numSubPages = PortfolioPages.findSubPages(portfolioPage.pageID).size();

		if (numSubPages > 0){
			Bundle bArgs = new Bundle();
			bArgs.putInt("parentPageID", portfolioPage.pageID);
			PortfolioPageListFragment listFragment = new PortfolioPageListFragment();
			listFragment.setArguments(bArgs);
			((BaseActionBarActivity)getActivity()).pushContent(listFragment);
		} else {
			Bundle bArgs = new Bundle();
			bArgs.putInt("pageID", portfolioPage.pageID);
			PortfolioPagesFragment fragment = new PortfolioPagesFragment();
			fragment.setArguments(bArgs);
			((BaseActionBarActivity)getActivity()).pushContent(fragment);
		}
	}
	@Override public void onResume() {
		super.onResume();
		// The title comes from the parent page loaded in onActivityCreated.
		setTitle(parentPage.getPageTitle());
	}

}
