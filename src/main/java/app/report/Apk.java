/*
 * Describes a package offered for install and tracks whether it is installed and whether its
 * installed version matches the expected signature. Identity lives in StoreData (package name,
 * display name, signature), which both equals and hashCode use. The install and compatibility
 * flags are mutable fields on that StoreData object, so Apk instances that keep the same StoreData
 * also share its flags. refresh and checkAvailable fill the flags from the package manager, and
 * the atomic checked flag caches the compatibility result until setSelected clears it.
 */
package app.report;

import android.content.Context;

import app.install.AppUtils;
import app.install.UpdateHelper;
import app.network.RequestSigner;
import app.util.SignatureMatcher;

import app.util.ArrayMapper;

import kotlin.jvm.functions.Function1;

import hu.pj.updater.R;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class Apk implements Serializable {

    /**
     * Placeholder with package name "-" and an empty display name; version, splits and signature
     * stay null and hasIcon is false.
     */
    public static final Apk EMPTY = new ApkBuilder("-").build("");

    private final String[] splits;
    private final StoreData data;
    /**
     * Set by checkAvailable and cleared only by setSelected; while it is true, neither refresh nor
     * checkAvailable queries the package manager again.
     */
    private final AtomicBoolean checked = new AtomicBoolean();
    private final boolean hasIcon;
    private final String version;

    public static class ApkBuilder {
        
        private final StoreData store;

        public ApkBuilder(String packageName) {
            this.store = new StoreData(null, packageName, null);
        }

        public ApkBuilder(StoreData data) {
            this.store = data;
        }

        public Apk build(String name) {
            return new Apk(this.store, name, null, false, null, null);
        }

        public Apk buildFull(String name, String version, boolean hasIcon, String[] splits, String signature) {
            return new Apk(this.store, name, version, hasIcon, splits, signature);
        }
    }

    public static class StoreData implements Serializable {

        /**
         * Transient, so after Java deserialization both flags read false until refresh or
         * checkAvailable runs again.
         */
        private transient boolean installed;
        private transient boolean compatible;
        private final String packageName;
        private final String signature;
        private final String name;

        public String getPackageName() {
            return this.packageName;
        }

        public final void reset() {
            this.installed = false;
            this.compatible = false;
        }

        private boolean matches(String name, String signature) {
            return Objects.equals(name, this.name) && Objects.equals(signature, this.signature);
        }

        private boolean equalsStoreData(StoreData other) {
            return Objects.equals(this.getPackageName(), other.getPackageName()) 
                && this.matches(other.name, other.signature);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof StoreData && this.equalsStoreData((StoreData) other);
        }
        
        /**
         * packageName must be non-null here because its hashCode is called directly, while name
         * and signature may be null.
         */
        @Override
        public int hashCode() {
            return 1023 * this.packageName.hashCode() + 31 * Objects.hashCode(this.name) + Objects.hashCode(this.signature);
        }

        @Override
        public String toString() {
            return "Apk#StoreData { " + packageName + " / " + this.signature + ", '" + this.name + "' }";
        }
        
        private StoreData(String name, String packageName, String signature) {
            this.name = name;
            this.packageName = packageName;
            this.signature = signature;
        }
    }
    
    /**
     * The installed version name is what gets matched against the stored signature by
     * SignatureMatcher.
     */
    private static boolean checkCompatible(Context context, StoreData data) {
        return SignatureMatcher.matches(data.signature, AppUtils.getAppVersionName(context, data.packageName));
    }

    public static Apk forInstaller(Context context) {
        return new ApkBuilder("hu.pj.installer")
                .build(context.getString(R.string.installer_name));
    }

    public static Apk forUpdater(Context context) {
        return new ApkBuilder("hu.pj.updater")
                .build(context.getString(R.string.app_name));
    }

    private static Apk fromStoreData(StoreData data) {
        return new Apk(
                data, data.name, null, 
                UpdateHelper.hasIcon(data.packageName),
                null, data.signature
        );
    }

    public static Apk[] fromStoreDataArray(StoreData[] storeData) {
        return (Apk[]) ArrayMapper.map(storeData, (Function1<StoreData, Apk>) Apk::fromStoreData)
                .toArray(new Apk[storeData.length]);
    }

    /**
     * Compatibility is only checked for installed packages; a package that is not installed gets
     * compatible set to false without calling checkCompatible.
     */
    public final void refresh(Context context) {
        if(!this.checked.get()) {
            this.data.installed = AppUtils.isPackageInstalled(context.getPackageManager(), this.data.packageName);
            this.data.compatible = this.data.installed && checkCompatible(context, this.data);
        }
    }

    public String getFileName() {
        return this.data.packageName + "_self.apk";
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Relative URL whose token is RequestSigner's result for the package name, e.g. package p
     * gives download?file=self.apk&package=p&token= followed by the signed value of p.
     */
    public String getDownloadUrl() {
        return "download?file=self.apk&package="
                + this.getPackageName()
                + "&token="
                + RequestSigner.sign(this.getPackageName());
    }

    /**
     * Empty string when the package has no icon, otherwise the relative path package/icon.
     */
    public String getIconUrl() {
        return this.hasIcon ? this.getPackageName() + "/icon" : "";
    }

    public int getSplitCount() {
        return this.splits == null ? 0 : this.splits.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Apk && this.data.equalsStoreData(((Apk) other).data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public String toString() {
        return "Apk { '" + this.data.name + "', " + this.getPackageName() + " / " + this.data.signature + " }";
    }

    /**
     * No bounds or null check, so callers must keep index below getSplitCount, which is 0 when
     * splits is null.
     */
    public String getSplitPath(int index) {
        return this.getPackageName() + "/" + this.splits[index];
    }

    private Apk(StoreData data, String name, String version, boolean hasIcon, String[] splits, String signature) {
        // the given store data is shared only when its name and signature already match
        if(!data.matches(name, signature)) {
            data = new StoreData(name, data.packageName, signature);
        }
        this.data = data;
        this.version = version;
        this.hasIcon = hasIcon;
        this.splits = splits;
    }

    public String getName() {
        return this.data.name;
    }

    public String getPackageName() {
        return this.data.packageName;
    }

    public StoreData getStoreData() {
        return this.data;
    }

    public boolean isSelected() {
        return this.data.installed;
    }

    /**
     * Any package name other than the updater's own counts as another app.
     */
    public boolean isOtherApp() {
        return !"hu.pj.updater".equals(this.data.packageName);
    }

    /**
     * getAndSet marks the check as done before computing it, so a later call reads the cached
     * compatible flag. Unlike refresh, this path does not look at the installed flag first.
     */
    public boolean checkAvailable(Context context) {
        final boolean result;
        if(this.checked.getAndSet(true)) {
            result = this.data.compatible;
        } else {
            final StoreData data = this.data;
            data.compatible =
                    (result = checkCompatible(context, data));
        }
        return result;
    }

    /**
     * Overrides the installed flag directly, drops the compatibility result and resets checked so
     * the next checkAvailable recomputes it.
     */
    public void setSelected(boolean value) {
        this.data.installed = value;
        this.data.compatible = false;
        this.checked.set(false);
    }
}
