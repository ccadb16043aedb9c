package F0;

/** Stand-in for the GRS SDK's string helper (Huawei GRS SDK): only h. */
public final class CoordinateMapper {
    private CoordinateMapper() {
    }

    /** A preference key with its suffix, such as key + "ETag". */
    public static String h(String key, String suffix) {
        return key + suffix;
    }
}
