package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

/**
 * A choice of a form picker: the label is shown, the value is what the form sends.
 */
public class NumberOption implements Serializable {
    public String label;
    public int value;

    public NumberOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the label so list and spinner adapters that use toString show it, not the value.
        return label;
    }
}
