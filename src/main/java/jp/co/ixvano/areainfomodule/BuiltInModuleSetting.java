/*
 * Compile-time settings for the area info module. They cover which measurements are enabled and
 * what each one's default state is, the JNI library name, the server base URLs and the content
 * provider authorities.
 */
package jp.co.ixvano.areainfomodule;

public class BuiltInModuleSetting {
    /**
     * The USE flags come in pairs with the DEFAULT ENABLED flags below for module throughput, app
     * throughput, UDP RTT, network change and periodic traffic. Every DEFAULT flag is false.
     */
    public static final boolean USE_MODULE_THROUGHPUT = true;

    public static final boolean USE_APP_THROUGHPUT = false;
    public static final boolean USE_UDP_RTT = true;

    public static final boolean USE_NETWORK_CHANGE = true;
    public static final boolean USE_PERIODIC_TRAFFIC = true;

    public static final boolean USE_EXTERNAL_REFERENCE_PROVIDER = false;

    public static final boolean DEFAULT_MODULE_THROUGHPUT_ENABLED = false;
    public static final boolean DEFAULT_APP_THROUGHPUT_ENABLED = false;
    public static final boolean DEFAULT_UDP_RTT_ENABLED = false;

    public static final boolean DEFAULT_NETWORK_CHANGE_ENABLED = false;
    public static final boolean DEFAULT_PERIODIC_TRAFFIC_ENABLED = false;

    /**
     * Being static final constants, these values are inlined into the classes that read them, so a
     * change here needs those classes recompiled.
     */
    public static final String JNI_LIB_NAME = "areainfomodule-jni";

    public static final String LOG_SERVER_BASE_URL =
            "https://log.areainfo.example/AreaInfoWebApi/other";
    public static final String API_SERVER_BASE_URL =
            "https://api.areainfo.example/AreaInfoWebApi";

    public static final String MODULE_INFO_AUTHORITY = "com.mv.tokai.moduleinfo";

    public static final String EXTERNAL_REFERENCE_AUTHORITY = "com.mv.tokai.externalreference";
}
