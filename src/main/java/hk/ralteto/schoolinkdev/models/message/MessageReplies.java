/*
 * Plain record of one reply to a question, with a delimiter constant and its fallback.
 */
package hk.ralteto.schoolinkdev.models.message;

public class MessageReplies {

	public static final String REPLY_DELIMTER = "--;;--";

	public static final String REPLY_DELIMTER_FALLBACK = ",";

	public int replyID;
	public int statusID;
	public int questionID;
	public String replyValue;
	public String lastUpdateTime;

}
