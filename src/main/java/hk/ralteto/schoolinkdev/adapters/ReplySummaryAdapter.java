/*
 * Builds a read-only summary of a message's questions and submitted answers. Each question row
 * renders its HTML title and finds its reply by scanning a JSON array of reply objects for a
 * matching questionID. The row then gets a nested list driven by ReplySummaryItemAdapter, one line
 * per answer value. Missing replies and "NA" (a question switched off by a dependency) show the
 * placeholder "----", and multiple-choice replies are split into separate lines.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.ui.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Reply Summary Adapter
 * 
 */
public class ReplySummaryAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	public List<MessageQuestions> questions;
	public JsonArray replies;
	public boolean showPayments;

	public ReplySummaryAdapter(Context context,
			List<MessageQuestions> questions, 
			JsonArray replies,
			boolean showPayments) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.questions = questions;
		this.replies = replies;
		this.showPayments = showPayments;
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
		ViewHolder holder;
		MessageQuestions question = questions.get(position);
		MessageQuestions.QuestionType questionType = question
				.getQuestionType();

		// Rows are recycled: the layout and view lookups run only when convertView is null, and
		// the holder kept in the tag supplies them on reuse.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.view_reply_question_summary, parent, false);

			holder = new ViewHolder();
			holder.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
			holder.replyList = (NoScrollListView) convertView.findViewById(R.id.replyValueListView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		/* Question title */

		/* Html handling */
		String processedHtml = question.questionTitle.replaceAll("h[1-6]>", "strong>");

		// A new TitleTagHandler is made for each title because it keeps list state; the mode-flag
		// overload exists only from API 24 (N).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			holder.questionTitle.setText(Html.fromHtml(processedHtml, Html.FROM_HTML_MODE_LEGACY, null, new TitleTagHandler()));
		} else {
			holder.questionTitle.setText(Html.fromHtml(processedHtml, null, new TitleTagHandler()));
		}

		/* Reply Value */
		JsonObject replyObject;
		int questionID = question.questionID;
		String replyValue = null;

		// Linear scan over the reply array per row; objects without "questionID" are skipped and
		// the first match wins.
		for (int j = 0; j < replies.size(); j++) {
			replyObject = replies.get(j).getAsJsonObject();
			if (replyObject.has("questionID") && replyObject.get("questionID").getAsInt() == questionID) {
				replyValue = replyObject.get("replyValue").getAsString();
				break;
			}
		}
		
		/* to item list adapter */
		if (null != replyValue) {
			
			// "NA" marks a question that was hidden by its dependency, so it shows the same
			// placeholder as an unanswered one.
			if (replyValue.equals("NA")) {
				holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { "----" }, showPayments));
			} else {
				switch (questionType) {
				case singleChoice:
				case textArea:
				case telephone:
				case email:
				case freeText:
					/* add answer into list */
					holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { replyValue }, showPayments));
					break;
				// Multiple-choice answers are stored joined by "--;;--", e.g. "Lunch--;;--Bus"
				// becomes two lines, each looked up for its own payment badge.
				case multipleChoice:
					/* add answers into list */
					String[] answers = replyValue.split("--;;--");
					holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, answers, showPayments));
					break;
				}
			}

		} else {
			// No matching reply object, so the "----" placeholder stands in for the answer.
			holder.replyList.setAdapter(new ReplySummaryItemAdapter(context, question, new String[] { "----" }, showPayments));
		}

		return convertView;

	}

	/**
	 * View Holder Pattern
	 * 
	 */
	public static class ViewHolder {
		public TextView questionTitle;
		public NoScrollListView replyList;
	}

	/**
	 * Handle ul, li, h1-h6 heading html tags
	 */
	public static class TitleTagHandler implements Html.TagHandler {
		/**
		 * Open ul and ol tags, innermost last, so an li can tell numbered from bulleted output.
		 */
		public ArrayList<String> tagStack = new ArrayList<String>();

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
			if (tag.equals("li") && opening) {
				// Expects every li inside a ul or ol; in an ol each li gets "\n\t\t" plus its
				// number and ". ", e.g. "1. " then "2. ".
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
