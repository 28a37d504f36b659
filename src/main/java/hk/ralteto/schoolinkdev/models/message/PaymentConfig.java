/*
 * Plain record pairing an answer with a name and amount.
 */
package hk.ralteto.schoolinkdev.models.message;

public class PaymentConfig {
    public String name;
    public float amount;
    public String answer;
}
