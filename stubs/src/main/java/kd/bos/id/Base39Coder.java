// Stand-in for the platform's id coder: an id written in 39 symbols.
package kd.bos.id;

public class Base39Coder {

    private static final String symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+=/";

    public static String toString(long id) {
        StringBuilder text = new StringBuilder();
        do {
            text.insert(0, symbols.charAt((int) Long.remainderUnsigned(id, 39)));
            id = Long.divideUnsigned(id, 39);
        } while (id != 0);
        return text.toString();
    }
}
