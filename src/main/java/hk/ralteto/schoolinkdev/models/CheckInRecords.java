/*
 * Serializable holder for one check-in record: IDs, date and check-in/out times.
 */
package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

public class CheckInRecords implements Serializable {
	public int    recordID;
	public int    userID;
	public String checkInDate;
	public String checkInTime;
	public String checkOutTime;

	public CheckInRecords() {
	}
}
