/*
 * Models one question of a message form: its type, newline-separated options, an optional
 * dependency on an earlier answer, and payment amounts per answer.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.util.ArrayList;

public class MessageQuestions {

	public enum QuestionType {
		freeText, textArea, singleChoice, multipleChoice, dateInput, timeInput, number, telephone, email,
	}

	public static final String DEPEND_SEPARATOR = "::";
	public int questionID;
	public int questionNumber;
	public String questionTitle;
	public String questionType;
	public int uniqueAnswerChecking;
	public String questionOptions;
	public String dependsOn;
	public boolean isPaymentQuestion;
	public ArrayList<PaymentConfig> paymentConfig;
	public String uniqueIdentifier;

	public String[] getQuestionData()
	{
		return questionOptions.split("\\r?\\n");
	}

	public boolean isMustAnswer() {
		// Question 1 is never required, and neither is any question with a dependsOn value.
		return questionNumber > 1 && (dependsOn == null || dependsOn.isEmpty());
	}

	public boolean hasDependency() {
		return dependsOn != null && dependsOn.contains(DEPEND_SEPARATOR);
	}

	/**
	 * Example: "3::Yes" splits into ["3","Yes"], naming question 3 and answer Yes. "3" alone has
	 * no separator, so the result is null.
	 */
	public String[] getDependData() {
		if (hasDependency()) {
			return dependsOn.split(DEPEND_SEPARATOR);
		}
		return null;
	}

	public int getDependQuestion() {
		if (hasDependency()) {
			String[] data = getDependData();
			return Integer.parseInt(data[0]);
		}

		return -1;
	}

	public String getDependValue() {
		if (hasDependency()) {
			String[] data = getDependData();
			// "3::" splits to ["3"] because split drops trailing empty strings, so the value is
			// null.
			if (data.length >= 2)
				return data[1];
		}

		return null;
	}

	public QuestionType getQuestionType()
	{
		// questionType must match an enum constant name exactly, including case, or valueOf
		// throws.
		return QuestionType.valueOf(questionType);
	}

	public boolean isUniqueAnswerChecking(){
		return uniqueAnswerChecking == 1;
	}

	public boolean hasPaymentItem(String answer) {
		if (paymentConfig != null) {
			for (PaymentConfig payment : paymentConfig) {
				if (payment.answer.equals(answer)) {
					return true;
				}
			}
		}
		return false;
	}

	public float getPaymentAmount(String answer) {
		if (paymentConfig != null) {
			for (PaymentConfig payment : paymentConfig) {
				if (payment.answer.equals(answer)) {
					return payment.amount;
				}
			}
		}
		// -1 means no configured answer matched; use hasPaymentItem to tell this apart from a real
		// amount.
		return -1;
	}
}
