/*
 * Static flush hook; as shown, calling flush() has no effect.
 */
package hk.ralteto.schoolinkdev;

public class Slog {
    public static void flush() {
    }
}
