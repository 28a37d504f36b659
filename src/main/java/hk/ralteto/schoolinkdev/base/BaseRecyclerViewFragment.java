/*
 * Provides a RecyclerView screen laid out as either a two-column grid or a list, and keeps that
 * choice across recreation. onCreateView inflates the shared layout. onViewCreated builds the
 * layout manager from the saved type, defaulting to a list, and applies reverseLayout and
 * stackFromEnd only to lists. onSaveInstanceState stores the type under "layoutManager". The
 * adapter field is not attached to the view here.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseRecyclerViewFragment extends BaseImagePickerFragment {
    public enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Saved and restored under "layoutManager" so a recreated fragment keeps the same layout kind.
     */
    public LayoutManagerType layoutManagerType;
    /**
     * Read only when onViewCreated builds a list manager, so it must be set before the view is
     * created to take effect.
     */
    public boolean reverseLayout = false;
    public boolean stackFromEnd = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // save currently selected layout manager
        savedInstanceState.putSerializable("layoutManager", layoutManagerType);

        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;


        // Replaces the list default with the type that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            layoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        LayoutManagerType mCurrentLayoutManagerType = layoutManagerType;
        // Stays 0 for a freshly inflated view, whose RecyclerView has no layout manager yet.
        int mScrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            mScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        // GridLayoutManager extends LinearLayoutManager, so either kind fits the layoutManager
        // field and the cast above. The reverse and stack flags are applied only in the list
        // branches.
        switch (mCurrentLayoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                layoutManager.setReverseLayout(this.reverseLayout);
                layoutManager.setStackFromEnd(this.stackFromEnd);
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                layoutManager.setReverseLayout(this.reverseLayout);
                layoutManager.setStackFromEnd(this.stackFromEnd);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(mScrollPosition);
    }
}
