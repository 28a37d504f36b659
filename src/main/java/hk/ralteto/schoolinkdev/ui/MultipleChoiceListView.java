/*
 * Renders a question's options as check box rows through a nested adapter and turns the checked
 * set into one answer string. The adapter records each tick in the checkedStates map it was given,
 * then calls onCheckedStatesChanged on the list view, which reads the view's own options and
 * checkedStates. So the adapter must be built with the view's map and with options in the same
 * order, or its ticks are never seen. Options with a payment item also get a price badge.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import hk.ralteto.schoolinkdev.models.message.MessageQuestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The options of a multiple-choice question as a list of check boxes (as tall as all its rows).
 * Each change hands the checked options, in option order and joined by "--;;--", to the listener.
 */
public class MultipleChoiceListView extends NoScrollListView {

    public static final String ANSWER_SEPARATOR = "--;;--";

    /**
     * Receives the full answer after every tick or untick, not just the option that changed.
     */
    public interface MultipleChoiceListener {
        void setAnswer(MessageQuestions question, String value);
    }

    public MultipleChoiceAdapter adapter;
    public MessageQuestions question;
    public List<String> options = new ArrayList<>();
    /**
     * Checked state by option index.
     */
    public HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    public boolean enablePayment;
    public MultipleChoiceListener listener;

    public MultipleChoiceListView(Context context) {
        super(context);
    }

    public MultipleChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuestion(MessageQuestions question) {
        this.question = question;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    public void setMultipleChoiceListener(MultipleChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener the answer made of the checked options.
     */
    public void onCheckedStatesChanged() {
        // Walks the options by index rather than the map, so the answer keeps option order
        // whatever order the boxes were ticked in. With options A, B, C and indexes 2 then 0
        // ticked, the value is "A--;;--C". A missing index counts as unchecked, and with nothing
        // checked the listener gets an empty string.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            Boolean checked = checkedStates.get(i);
            if (checked != null && checked) {
                if (value.length() > 0) {
                    value.append(ANSWER_SEPARATOR);
                }
                value.append(options.get(i));
            }
        }
        // Without a listener the answer is built and then dropped.
        if (listener != null) {
            listener.setAnswer(question, value.toString());
        }
    }

    public static class MultipleChoiceAdapter extends BaseAdapter {
        public final MultipleChoiceListView listView;
        public final MessageQuestions question;
        public final List<String> options;
        public final HashMap<Integer, Boolean> checkedStates;
        public final boolean enablePayment;

        public MultipleChoiceAdapter(MultipleChoiceListView listView, MessageQuestions question, List<String> options, HashMap<Integer, Boolean> checkedStates, boolean enablePayment) {
            this.listView = listView;
            this.question = question;
            this.options = options;
            this.checkedStates = checkedStates;
            this.enablePayment = enablePayment;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are built fresh each time, so no listener or badge is carried over from another
         * option.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            CheckBox checkBox = new CheckBox(context);
            String option = options.get(position);
            checkBox.setText(option);
            Boolean checked = checkedStates.get(position);
            checkBox.setChecked(checked != null && checked);
            // A row copies the list view's enabled state when it is built, so rows already on
            // screen keep the old state until the list asks for them again.
            checkBox.setEnabled(listView.isEnabled());
            row.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Set after setChecked, so restoring the saved state above does not fire the listener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The captured position is the option index, the same key
                    // onCheckedStatesChanged reads.
                    checkedStates.put(position, isChecked);
                    listView.onCheckedStatesChanged();
                }
            });

            if (enablePayment && question != null && question.hasPaymentItem(option)) {
                float paymentAmount = question.getPaymentAmount(option);
                // Wraps the check box in a FrameLayout inside the row and lays the badge over it;
                // a zero or negative amount still sets the badge text, but the badge stays hidden.
                BadgeView badge = BadgeView.create(context, checkBox);
                badge.setPaymentAmount(paymentAmount);
                if (paymentAmount > 0) {
                    badge.show();
                }
            }
            return row;
        }
    }
}
