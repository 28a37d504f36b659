package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

/**
 * A choice of a form picker: the label is shown, the value is what the form sends.
 */
public class SchoolStringOption implements Serializable {
    public String label;
    public int value;

    public SchoolStringOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        // Returning the label lets adapters that use toString show it instead of the number.
        return label;
    }
}
