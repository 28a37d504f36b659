/*
 * Shows a message's questions as answerable rows and tracks each answer and whether each row may
 * be answered. Three maps keyed by question number hold the state. replyValues holds the answer
 * text: "" when blank and "NA" when a dependency switches the row off. enabledStates holds whether
 * each row may be answered, and takenAnswers holds options already claimed by sibling questions
 * that share a unique identifier. The constructor seeds the maps from saved replies; radio taps
 * and setReplyValues go through setAnswer, which updates the maps, re-evaluates dependent
 * questions and redraws; getView rebuilds every row from the maps, while text fields write into
 * replyValues directly.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.ui.BadgeView;
import hk.ralteto.schoolinkdev.ui.MultipleChoiceListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Question Adapter
 * 
 */
public class QuestionAdapter extends BaseAdapter implements RadioGroup.OnCheckedChangeListener, MultipleChoiceListView.MultipleChoiceListener, View.OnClickListener {
	public Context context;
	public LayoutInflater inflater;
	public LinearListView listView;

	public List<MessageQuestions> questions;
	public HashMap<Integer,MessageReplies> repliesById;
	public HashMap<Integer,Integer> questionIds; // MessageQuestions.questionNumber ==> MessageQuestions.questionID
	/**
	 * Per question number; dependency-blocked rows hold false, every other row copies the list
	 * view's own enabled flag at the time it was set.
	 */
	public HashMap<Integer,Boolean> enabledStates = new HashMap<>();
	public HashMap<Integer,String> replyValues = new HashMap<>();
	/**
	 * Per question number, the option texts chosen in other unique-answer questions with the same
	 * uniqueIdentifier; getView disables these radios.
	 */
	public HashMap<Integer,ArrayList<String>> takenAnswers = new HashMap<>();
	public boolean showPayments;
	/**
	 * True only inside setReplyValues; it stops setAnswer from toggling the replayed value off and
	 * forces the dependency pass for any question type.
	 */
	private boolean replayingReplies = false;

	public QuestionAdapter(Context context, LinearListView listView, List<MessageQuestions> questions, List<MessageReplies> replies, boolean showPayments) {
		this.context = context;
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
		this.questions = questions;
		this.questionIds = new HashMap<>();
		this.repliesById = new HashMap<>();

		// If two replies share a questionID, the later one wins.
		for (MessageReplies reply : replies) {
			repliesById.put(reply.questionID, reply);
		}

		for (MessageQuestions question : questions) {
			questionIds.put(question.questionNumber, question.questionID);

			// A saved reply is kept as is, but a dependent question is enabled only if its parent
			// is enabled and answered exactly with the dependency value.
			if (repliesById.containsKey(question.questionID)) {
				// Reply exists
				replyValues.put(question.questionNumber,repliesById.get(question.questionID).replyValue);

				if (question.hasDependency()) {
					int depQst = question.getDependQuestion();

					// Reads the parent's state and value from the maps, so the parent must appear
					// earlier in the list and already be stored; the plain equals here is not
					// split for multiple-choice parents as setAnswer does.
					if (this.enabledStates.get(depQst) && replyValues.get(depQst).equals(question.getDependValue())) {
						this.enabledStates.put(question.questionNumber, isListViewEnabled());
					} else {
						this.enabledStates.put(question.questionNumber, false);
					}
				} else {
					this.enabledStates.put(question.questionNumber, isListViewEnabled());
				}
			} else {
				// An unanswered dependent question starts disabled with "NA"; it is re-evaluated
				// only when setAnswer runs.
				if (question.hasDependency()) {
					// Question has dependency
					this.enabledStates.put(question.questionNumber, false);
					replyValues.put(question.questionNumber,"NA");
				} else {
					this.enabledStates.put(question.questionNumber,isListViewEnabled());
					replyValues.put(question.questionNumber,"");
				}
			}

			takenAnswers.put(question.questionNumber, new ArrayList<String>());
		}

		this.showPayments = showPayments;
	}

	public boolean isListViewEnabled() {
		return this.listView.isEnabled();
	}

	/**
	 * Stores value as the answer to question, resolves unique-answer clashes with sibling
	 * questions, recomputes the enabled state of every later dependent question, then redraws the
	 * list.
	 */
	public void setAnswer(MessageQuestions question, String value) {

		if (question.isUniqueAnswerChecking()) {
            /* uncheck duplicated answers */
			String oldValue = replyValues.get(question.questionNumber);
			// Tapping the option that is already stored clears it: with stored "A" and value "A",
			// value becomes "" and the question ends up unanswered.
			if (!replayingReplies && oldValue.equals(value) && !oldValue.equals("")) {
				value = "";
			}

			// value is null only when setReplyValues replays a map without an entry for the first
			// question; the sibling update is then skipped but null is still written below.
			if (null != value) { // skip when no value is given
				for (int i = 0; i < this.getCount(); i++) {
					MessageQuestions qst = (MessageQuestions) this.getItem(i);
					if (qst.questionNumber != question.questionNumber && qst.isUniqueAnswerChecking()
							&& question.uniqueIdentifier.equals(qst.uniqueIdentifier)) {
                        /* find questions with the same uniqueIdentifier and change answer if has duplicated */
						if (value.equals(replyValues.get(qst.questionNumber))) {
							// A sibling holding the same option loses it and becomes blank, so
							// each option is held by at most one question in the group.
							replyValues.put(qst.questionNumber, "");
						}
                        /* update taken answer list */
						ArrayList<String> answers = takenAnswers.get(qst.questionNumber);
						// The sibling's taken list drops this question's previous choice and gains
						// the new one, even when the new value is "" after a toggle-off.
						answers.remove(oldValue);
						if (!answers.contains(value)) {
							answers.add(value);
						}

					}
				}
			}

		}

		/* Write reply value */
		replyValues.put(question.questionNumber, value);

		/* Show/Hide dependent questions according to reply value */
		MessageQuestions.QuestionType questionType = question.getQuestionType();
		// Only choice questions can drive dependencies, so text answers skip the recompute unless
		// replies are being replayed.
		if (replayingReplies || questionType == MessageQuestions.QuestionType.singleChoice || questionType == MessageQuestions.QuestionType.multipleChoice) {
			/* Loop into questions after this question */
			for (int i = question.questionNumber; i < this.getCount(); i++) {
				MessageQuestions dependantQuestion = (MessageQuestions) this.getItem(i);

				if (!dependantQuestion.hasDependency()) {
					continue;
				}

				/* Retrieve dependency question parent */
				MessageQuestions parentQuestion = questions.get(dependantQuestion.getDependQuestion() - 1);

                /* Check if parent switch is on */
				boolean switchOn = enabledStates.get(dependantQuestion.getDependQuestion());

                /* Compare answered reply with dependency value if switch is on */
				if (switchOn) {
					String parentAnswer = replyValues.get(dependantQuestion.getDependQuestion());
					String dependencyValue = dependantQuestion.getDependValue();

					if (null == dependencyValue) {
						switchOn &= true;
					} else {
						// Multiple-choice answers are options joined by "--;;--": "A--;;--C"
						// splits to [A, C], so a dependency value "C" matches; other parents need
						// an exact equal.
						switchOn &= parentQuestion.getQuestionType() == MessageQuestions.QuestionType.multipleChoice ? Arrays.asList(parentAnswer.split("--;;--")).contains(dependencyValue) : parentAnswer.equals(dependencyValue);
					}
				}

                /* Set enable state and clear value */
				if (switchOn) {
					enabledStates.put(dependantQuestion.questionNumber, this.isListViewEnabled());

					// A newly shown question turns "NA" into a blank answer but keeps any real
					// answer.
					if (replyValues.get(dependantQuestion.questionNumber).equals("NA")) {
						replyValues.put(dependantQuestion.questionNumber, "");
					}
				} else {
					enabledStates.put(dependantQuestion.questionNumber, false);
					// Hidden questions are stored as "NA", which ReplySummaryAdapter shows as
					// "----".
					replyValues.put(dependantQuestion.questionNumber, "NA");
				}
			}
		}

		// getView draws only from the maps, so every change above reaches the screen through this
		// redraw.
		this.notifyDataSetChanged();
	}

	/**
	 * Uses the passed map itself as the answer store, then replays the first question's answer
	 * through setAnswer so dependency states are recomputed from scratch; an empty question list
	 * throws IndexOutOfBoundsException at get(0).
	 */
	public void setReplyValues(HashMap<Integer,String> replyValues) {
		this.replyValues = replyValues;

		MessageQuestions firstQuestion = questions.get(0);
		replayingReplies = true;
		try {
			this.setAnswer(firstQuestion, this.replyValues.get(firstQuestion.questionNumber));
		} finally {
			// Reset in finally so a failing replay cannot leave setAnswer stuck in replay mode.
			replayingReplies = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return questions.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh view is inflated on every call and convertView is ignored, so each row depends
		// only on the maps; telephone, email and any unlisted type share the free-text layout.
		View view;
		MessageQuestions question = questions.get(position);
		switch (question.getQuestionType()) {
		case singleChoice:
			/* View bootstrapping */
			view = inflater.inflate(R.layout.view_question_single_choice,
					parent, false);
			break;
		case multipleChoice:

			view = inflater.inflate(R.layout.view_question_multiple_choice,
					parent, false);
			break;
		case textArea:
			view = inflater.inflate(R.layout.view_question_textarea, parent,
					false);
			break;
		case telephone:
			view = inflater.inflate(R.layout.view_question_freetext, parent,
					false);
			break;
		case email:
			view = inflater.inflate(R.layout.view_question_freetext, parent,
					false);
			break;
		case freeText:
			view = inflater.inflate(R.layout.view_question_freetext, parent,
					false);
			break;
		default:
			view = inflater.inflate(R.layout.view_question_freetext, parent,
					false);
			break;
		}

		/* Bind data */

		/* Question title */
		TextView title = (TextView) view.findViewById(R.id.questionTitle);

		/* Html handling */
		String processedHtml = question.questionTitle.replaceAll("h[1-6]>", "strong>");

		// The regex rewrites both opening and closing heading tags, e.g. "<h2>Fee</h2>" becomes
		// "<strong>Fee</strong>"; the four-argument fromHtml with a mode flag exists from API 24
		// (N), so older devices use the three-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			title.setText(Html.fromHtml(processedHtml, Html.FROM_HTML_MODE_LEGACY, null, new TitleTagHandler()));
		} else {
			title.setText(Html.fromHtml(processedHtml, null, new TitleTagHandler()));
		}

		// Unboxes the stored flag, so every question number must have an entry, which the
		// constructor provides.
		if (enabledStates.get(question.questionNumber)) { /* if enabled */
			title.setTextColor(Color.BLACK);
		} else { /* gray out question if not enabled */
			title.setTextColor(Color.GRAY);
		}

		/* Content */
		switch (question.getQuestionType()) {
		case singleChoice:

			RadioGroup singleChoiceGroup = (RadioGroup) view
					.findViewById(R.id.singleSelect);
			singleChoiceGroup.setTag(question);
			// Detaching the checked-change listener keeps check() below from calling back into
			// setAnswer; user taps reach setAnswer through onClick set on each radio.
			singleChoiceGroup.setOnCheckedChangeListener(null);

			/* get options */
			String[] options = question.getQuestionData();

            /* get taken answers */
			ArrayList<String> answers = takenAnswers.get(question.questionNumber);

			/* populate data into radios */
			RadioButton radio;
			// One radio per option is built in code, in option order.
			for (int i = 0; i < options.length; i++) {

				radio = new AppCompatRadioButton(context);
				radio.setText(options[i]);
				radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				radio.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				radio.setOnClickListener(this);
				singleChoiceGroup.addView(radio);
			}

			for (int i = 0; i < singleChoiceGroup.getChildCount(); i++) {
				radio = (AppCompatRadioButton) singleChoiceGroup.getChildAt(i);
				radio.setEnabled(enabledStates.get(question.questionNumber));

				/* set checked if reply is matched */
				if (radio.getText().toString()
						.equals(replyValues.get(question.questionNumber))) {
					// The radio whose text equals the stored answer is checked; "" or "NA" match
					// no option, so nothing is checked.
					singleChoiceGroup.check(radio.getId());
				}

                /* Disabled taken answers options */
                if (answers.contains(radio.getText().toString())) {
                    // Runs after the enable step above, so an option taken by a sibling stays
                    // disabled even on an enabled question.
                    radio.setEnabled(false);
                }

                /* Set up badges */
				if (showPayments && question.hasPaymentItem(radio.getText().toString())) {
					// A badge is attached only to options with a payment item, and shown only for
					// a positive amount.
					float paymentAmount = question.getPaymentAmount(radio.getText().toString());
					BadgeView badge = BadgeView.create(context, radio);
					badge.setPaymentAmount(paymentAmount);
					if (paymentAmount > 0) {
						badge.show();
					} else {
						badge.hide();
					}
				}
			}

			/* Disable radio group if not enabled */
			singleChoiceGroup.setEnabled(enabledStates.get(question.questionNumber));

			break;
		case multipleChoice:
			MultipleChoiceListView multipleChoiceListView = (MultipleChoiceListView) view
					.findViewById(R.id.multipleChoiceListView);
			// A new MultipleChoiceAdapter is bound on each call over the view's own option list,
			// checked-state map and payment flag.
			multipleChoiceListView.setQuestion(question);
			multipleChoiceListView.setEnablePayment(showPayments);

			 /* Set adapter to process ListView */
			multipleChoiceListView.setAdapter(multipleChoiceListView.adapter = new MultipleChoiceListView.MultipleChoiceAdapter(
					multipleChoiceListView, multipleChoiceListView.question, multipleChoiceListView.options,
					multipleChoiceListView.checkedStates, multipleChoiceListView.enablePayment));

            /* get checked answers */
			List<String> checkedAnswers = Arrays.asList(replyValues.get(question.questionNumber).split("--;;--"));

			List<String> newAnswers = Arrays.asList(question.getQuestionData());

			/* Append Widget */
			multipleChoiceListView.setMultipleChoiceListener(null);
			multipleChoiceListView.setTag(question);

			multipleChoiceListView.setEnabled(enabledStates.get(question.questionNumber));

			/* Fill in options and checked states */
			multipleChoiceListView.options.clear();
			// All options are first set unchecked, then each stored answer is looked up by option
			// text and marked checked.
			multipleChoiceListView.options.addAll(newAnswers);
			for (int i = 0; i < newAnswers.size(); i++) {
				multipleChoiceListView.checkedStates.put(i, false);
			}
			for (String answer : checkedAnswers) {
				multipleChoiceListView.checkedStates.put(newAnswers.indexOf(answer), true);
			}
			multipleChoiceListView.adapter.notifyDataSetChanged();

			/* Event callback */
			multipleChoiceListView.setMultipleChoiceListener(this);
			break;

		case textArea:
		case telephone:
		case email:
		case freeText:
			EditText textField = (EditText) view.findViewById(R.id.textField);
			textField.setTag(question);
			// setText runs before the watcher is added, so filling in the stored answer does not
			// write it back.
			textField.setText(replyValues.get(question.questionNumber));
			textField.setEnabled(enabledStates.get(question.questionNumber));
			// Typing updates replyValues only, with no dependency pass or redraw, as text answers
			// cannot drive dependencies.
			textField.addTextChangedListener(new QuestionTextWatcher(textField));
			break;
		}

		return view;

	}

	@Override
	@Deprecated
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		MessageQuestions question = (MessageQuestions) group.getTag();

		AppCompatRadioButton radioButton = (AppCompatRadioButton) group
				.findViewById(checkedId);

		setAnswer(question, radioButton.getText().toString());
	}

	@Override
	public void onClick(View v) {
		AppCompatRadioButton radioButton = (AppCompatRadioButton) v;
		RadioGroup group;
		// When a radio sits inside a FrameLayout wrapper, the RadioGroup carrying the question tag
		// is one level further up.
		if (v.getParent() instanceof FrameLayout) { // radio may be wrapped in a FrameLayout
			group = (RadioGroup) v.getParent().getParent();
		} else {
			group = (RadioGroup) v.getParent();
		}
		MessageQuestions question = (MessageQuestions) group.getTag();
		setAnswer(question, radioButton.getText().toString());
	}

	/**
	 * Saves the text of one field into replyValues after every edit, keyed by the question number
	 * stored in the field's tag.
	 */
	public class QuestionTextWatcher implements TextWatcher {
		public EditText editText;

		public QuestionTextWatcher(EditText editText) {
			super();
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			MessageQuestions question = (MessageQuestions) this.editText
					.getTag();
			replyValues.put(question.questionNumber, s.toString());
		}
	}

	/**
	 * Handle ul, li, h1-h6 heading html tags
	 *
	 */
	public static class TitleTagHandler implements Html.TagHandler {
		/**
		 * Stack of open ul and ol tags, so an li knows whether it is in an ordered or a bulleted
		 * list.
		 */
		public ArrayList<String> tagStack = new ArrayList<String>();

		/**
		 * Next number for an li in an ordered list; one counter shared by all levels, reset to 1
		 * when any list opens and to 0 when one closes.
		 */
		public int listIndex = 0;

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equals("strong")) {
				output.append("\n");
			}
			if (tag.equals("ul") || tag.equals("ol")) {
				if (opening) {
					tagStack.add(tag);
					listIndex = 1;
				} else {
					tagStack.remove(tagStack.size() - 1);
					listIndex = 0;
				}
			}
			// An li must lie inside a ul or ol, since the stack top is read; "<ol><li>a<li>b</ol>"
			// gives "\n\t\t1. a\n\t\t2. b", while a ul item gets a tab-indented bullet.
			if (tag.equals("li") && opening) {
				if (tagStack.get(tagStack.size() - 1).equals("ol")) {
					output.append("\n\t\t" + listIndex + ". ");
					listIndex++;
				} else {
					output.append("\n\t\t\u2022");
				}
			}
		}
	}
}
