package b1;

import java.util.Map;

/** Stand-in for the GRS SDK's route response (Huawei GRS SDK): service name to address key to URL. */
public final class c_2 {
    public final Map<String, Map<String, String>> a;

    public c_2(Map<String, Map<String, String>> urls) {
        this.a = urls;
    }
}
