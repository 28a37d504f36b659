// Replacement for QMBForm's FormManager (library not served): shows a FormDescriptor's rows in a ListView and reports the user's changes.
package com.quemb.qmbform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each section shows as its title, its rows, an add button (multi-value sections that allow it)
 * and its footer. The list follows every later change to the descriptors.
 */
public class FormManager {

    private static final int ITEM_HEADER = 0;
    private static final int ITEM_ROW = 1;
    private static final int ITEM_ADD = 2;
    private static final int ITEM_FOOTER = 3;

    private FormDescriptor mFormDescriptor;
    private ListView mListView;
    private Activity mActivity;
    private final FormAdapter mAdapter = new FormAdapter();
    private final List<Item> mItems = new ArrayList<>();
    private final Map<Item, Cell> mCells = new HashMap<>();
    /** The first row of each multi-value section: rows the user adds are made like it. */
    private final Map<SectionDescriptor, RowDescriptor> mTemplates = new HashMap<>();
    private OnFormRowClickListener mOnFormRowClickListener;
    private OnFormRowChangeListener mOnFormRowChangeListener;
    private OnFormRowValueChangedListener mOnFormRowValueChangedListener;

    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity) {
        mFormDescriptor = formDescriptor;
        mListView = listView;
        mActivity = activity;
        mCells.clear();
        mTemplates.clear();

        formDescriptor.setOnFormChangedListener(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        formDescriptor.setOnFormRowChangeListener(new OnFormRowChangeListener() {
            @Override
            public void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
                if (mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowAdded(rowDescriptor, sectionDescriptor);
                }
            }

            @Override
            public void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
                if (mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowChanged(rowDescriptor, sectionDescriptor);
                }
            }

            @Override
            public void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
                if (mOnFormRowChangeListener != null) {
                    mOnFormRowChangeListener.onRowRemoved(rowDescriptor, sectionDescriptor);
                }
            }
        });

        buildItems();
        listView.setItemsCanFocus(true);
        listView.setAdapter(mAdapter);
    }

    /**
     * The fourth argument is taken for the callers' sake; it changes nothing here.
     */
    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity, boolean unused) {
        setup(formDescriptor, listView, activity);
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        mOnFormRowClickListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mOnFormRowChangeListener = listener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        mOnFormRowValueChangedListener = listener;
    }

    Activity getActivity() {
        return mActivity;
    }

    void onRowClick(RowDescriptor row) {
        if (mOnFormRowClickListener != null) {
            mOnFormRowClickListener.onFormRowClick(row);
        }
    }

    /**
     * A value the user gave: stored in the row, then reported with the value it replaced.
     */
    void onUserValue(RowDescriptor row, Value<?> newValue) {
        Value<?> oldValue = row.getValue();
        row.setValue(newValue);
        if (mOnFormRowValueChangedListener != null) {
            mOnFormRowValueChangedListener.onValueChanged(row, oldValue, newValue);
        }
    }

    /**
     * The row's FORM_MULTI_VALUE_LISTENER may confirm first; a deleted row that held a value is
     * reported as changed to null.
     */
    void onDeleteRow(final RowDescriptor row) {
        final SectionDescriptor section = row.getSectionDescriptor();
        if (section == null) {
            return;
        }
        Runnable todo = new Runnable() {
            @Override
            public void run() {
                Value<?> oldValue = row.getValue();
                section.removeRow(row);
                if (oldValue != null && mOnFormRowValueChangedListener != null) {
                    mOnFormRowValueChangedListener.onValueChanged(row, oldValue, null);
                }
            }
        };
        Map<String, Object> config = row.getCellConfig();
        Object listener = config != null ? config.get("FORM_MULTI_VALUE_LISTENER") : null;
        if (listener instanceof MultiValueListener) {
            ((MultiValueListener) listener).onDeleteButtonClicked(row, todo);
        } else {
            todo.run();
        }
    }

    private void onAddRow(SectionDescriptor section) {
        RowDescriptor template = mTemplates.get(section);
        int n = section.getRows().size();
        String tag;
        do {
            n++;
            tag = template.getTag() + "_" + n;
        } while (hasTag(section, tag));
        RowDescriptor row = RowDescriptor.newInstance(tag, template.getRowType(), template.getTitle());
        row.setDataSource(template.getDataSource());
        row.setCellConfig(template.getCellConfig());
        section.addRow(row);
    }

    private static boolean hasTag(SectionDescriptor section, String tag) {
        for (RowDescriptor row : section.getRows()) {
            if (tag.equals(row.getTag())) {
                return true;
            }
        }
        return false;
    }

    private void buildItems() {
        mItems.clear();
        for (SectionDescriptor section : mFormDescriptor.getSections()) {
            if (!isEmpty(section.getTitle())) {
                mItems.add(new Item(ITEM_HEADER, section));
            }
            for (RowDescriptor row : section.getRows()) {
                mItems.add(new Item(ITEM_ROW, row));
            }
            if (section.isMultivalueSection() && !section.getRows().isEmpty() && !mTemplates.containsKey(section)) {
                mTemplates.put(section, section.getRows().get(0));
            }
            if (section.isMultivalueSection() && section.canAddValue() && mTemplates.containsKey(section)) {
                mItems.add(new Item(ITEM_ADD, section));
            }
            if (!isEmpty(section.getFooterTitle())) {
                mItems.add(new Item(ITEM_FOOTER, section));
            }
        }
    }

    private void refresh() {
        List<Item> before = new ArrayList<>(mItems);
        buildItems();
        mCells.keySet().retainAll(mItems);
        for (Cell cell : new ArrayList<>(mCells.values())) {
            cell.bind();
        }
        if (!before.equals(mItems)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private Cell createCell(Item item) {
        if (item.kind == ITEM_ROW) {
            return new FormRowCell(this, (RowDescriptor) item.target);
        }
        return new SectionCell(item);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Sets the text appearance (a style resource id) and colour that the config gives for the
     * keys; keys the config lacks leave the view as it is.
     */
    static void style(TextView view, Map<String, Object> config, String appearanceKey, String colorKey) {
        if (config == null) {
            return;
        }
        Object appearance = config.get(appearanceKey);
        if (appearance instanceof Integer) {
            TextViewCompat.setTextAppearance(view, (Integer) appearance);
        }
        Object color = config.get(colorKey);
        if (color instanceof Integer) {
            view.setTextColor((Integer) color);
        }
    }

    static int dp(View view, int value) {
        return (int) (value * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static final class Item {
        final int kind;
        final Object target;

        Item(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).kind == kind && ((Item) o).target == target;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(target) * 4 + kind;
        }
    }

    abstract static class Cell {
        abstract View getView();

        abstract void bind();
    }

    /**
     * Section title, footer or add button.
     */
    private class SectionCell extends Cell {
        private final Item mItem;
        private final TextView mView;

        SectionCell(Item item) {
            mItem = item;
            final SectionDescriptor section = (SectionDescriptor) item.target;
            if (item.kind == ITEM_ADD) {
                mView = new Button(mActivity);
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddRow(section);
                    }
                });
            } else {
                mView = new TextView(mActivity);
            }
            int padding = dp(mView, 16);
            mView.setPadding(padding, dp(mView, item.kind == ITEM_HEADER ? 16 : 8), padding, dp(mView, 8));
            mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bind();
        }

        @Override
        View getView() {
            return mView;
        }

        @Override
        void bind() {
            SectionDescriptor section = (SectionDescriptor) mItem.target;
            Map<String, Object> config = section.getCellConfig();
            if (mItem.kind == ITEM_HEADER) {
                mView.setText(section.getTitle());
                style(mView, config, "FORM_APPEARANCE_SECTION", "FORM_SECTION_COLOR_LABEL");
            } else if (mItem.kind == ITEM_FOOTER) {
                mView.setText(section.getFooterTitle());
                style(mView, config, "FORM_APPEARANCE_FOOTER", "FORM_FOOTER_COLOR_LABEL");
            } else {
                RowDescriptor template = mTemplates.get(section);
                mView.setText("+ " + (template != null && template.getTitle() != null ? template.getTitle() : ""));
                style(mView, config, "FORM_APPEARANCE_BUTTON", null);
            }
        }
    }

    private class FormAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position).target;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every item keeps its own view, so typed text and focus survive list refreshes; the
         * list's recycler is kept out.
         */
        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = mItems.get(position);
            Cell cell = mCells.get(item);
            if (cell == null) {
                cell = createCell(item);
                mCells.put(item, cell);
            }
            return cell.getView();
        }
    }
}
