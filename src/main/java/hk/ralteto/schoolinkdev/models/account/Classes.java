/*
 * Serializable pair of a class ID and its class name.
 */
package hk.ralteto.schoolinkdev.models.account;

import java.io.Serializable;

public class Classes implements Serializable {

    public int classID;

    public String className;

}
