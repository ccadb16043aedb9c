/*
 * Static, stateless helpers: hash-fold steps that add a field's hash to the running value and
 * multiply, string finishers and joiners, and one linear map. The hash steps chain, so each result
 * becomes the next call's acc. Fields must therefore be folded in the same order every time for
 * equal objects to hash alike.
 */
package util;

import java.util.concurrent.CancellationException;

/**
 * The small string, hash and affine helpers that the model, schematic, chart and service classes share.
 */
public final class CoordinateMapper {
    private CoordinateMapper() {
    }

    /** One step of a data-class hash fold over a double field. */
    public static int hashDouble(double value, int acc, int multiplier) {
        // Works like hashInt but uses Double.hashCode. Int overflow wraps silently, which is fine
        // for a hash.
        return (acc + Double.hashCode(value)) * multiplier;
    }

    /** One step of a data-class hash fold over an int field. */
    public static int hashInt(int value, int acc, int multiplier) {
        // For example, acc 2, value 5 and multiplier 31 give (2 + 5) * 31 = 217.
        return (acc + value) * multiplier;
    }

    /** One step of a data-class hash fold over a string field. */
    public static int hashString(String value, int acc, int multiplier) {
        // This goes through value.hashCode(), so the string must be non-null.
        return (acc + value.hashCode()) * multiplier;
    }

    /** Ends a toString builder with an int field and the closing text. */
    public static String finishWithInt(StringBuilder sb, int value, String tail) {
        return sb.append(value).append(tail).toString();
    }

    /** Ends a toString builder with a string field and the closing text. */
    public static String finishWithString(StringBuilder sb, String value, String tail) {
        return sb.append(value).append(tail).toString();
    }

    /**
     * Plain concatenation of the three parts in order.
     */
    public static String concat(String head, String middle, String tail) {
        return head + middle + tail;
    }

    /**
     * The int overload writes the number in decimal, so concat("id=", 7, ";") gives "id=7;".
     */
    public static String concat(String head, int middle, String tail) {
        return head + middle + tail;
    }

    /** A layer or pin key such as "12_f_3". */
    public static String join(int id, String a, String b, String c, int index) {
        // Starting from an empty string makes + build text rather than add numbers. join(12, "_",
        // "f", "_", 3) gives "12_f_3".
        return "" + id + a + b + c + index;
    }

    /** A pin key such as "12:B". */
    public static String concatKey(StringBuilder sb, int id, String tail) {
        // This appends to the caller's builder, so the builder still holds the text afterwards.
        return sb.append(id).append(tail).toString();
    }

    /** (value - origin) * scale + offset: fitting, interpolation, chart axes and local-to-screen mapping. */
    public static double mapLinear(double value, double origin, double scale, double offset) {
        // For example, value 5, origin 2, scale 3 and offset 1 give (5 - 2) * 3 + 1 = 10.
        return (value - origin) * scale + offset;
    }

    /** Stops a flow collection once its collector has what it needs. */
    public static void fail(Object owner) {
        // This always throws and never returns normally; the owner's toString ends the message.
        throw new CancellationException("Flow was aborted, no more elements needed: " + owner);
    }
}
