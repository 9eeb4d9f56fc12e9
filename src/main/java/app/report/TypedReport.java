/*
 * Builds a statistics report that holds the name of a StatAction and an installation identifier,
 * computed once in the constructor.
 */
package app.report;

import app.arrays.AppUtils;
import app.diagnostics.DeviceIdentity;
import app.diagnostics.DeviceInfo;
import app.install.ServerReporter;

import hu.pj.updater.App;

import i2.StringFunctions;
import com.google.gson.annotations.SerializedName;

public class TypedReport extends DeviceInfo {

    @SerializedName("id")
    private final String id;
    @SerializedName("type")
    private final String type;

    private TypedReport(String packageName, String type) {
        super(packageName);
        this.id = generateId();
        this.type = type;
    }

    /**
     * The type field stores the enum constant's name() string.
     */
    public static TypedReport create(String packageName, ServerReporter.StatAction type) {
        return new TypedReport(packageName, type.name());
    }

    private static String generateId() {
        // readInstanceId must not return null, since equals is called on its result.
        String instanceId = AppUtils.readInstanceId(App.getApplication());
        // the placeholder value is replaced by the device id without dashes
        if(instanceId.equals("test_value")) {
            // For example, a device id of the form aaaa-bbbb becomes aaaabbbb.
            instanceId = StringFunctions.replace(DeviceIdentity.getDeviceId(), "-", "");
        }
        return instanceId;
    }
}
