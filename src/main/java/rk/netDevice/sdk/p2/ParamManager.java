/*
 * Holds one shared table of parameter types keyed by the id as decimal text. getInstance loads a
 * properties file into it, and getType looks ids up, answering hex for ids that aren't listed or
 * when no file was loaded.
 */
package rk.netDevice.sdk.p2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ParamManager {

    private static final ParamManager instance = new ParamManager();

    private final Properties types = new Properties();

    public static ParamManager getInstance(String paramFilePath) {
        try (InputStream in = new FileInputStream(paramFilePath)) {
            instance.types.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return instance;
    }

    public static String getType(int paramId) {
        return instance.types.getProperty(String.valueOf(paramId), "hex");
    }
}
