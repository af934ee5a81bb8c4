/*
 * Immutable value holding an available update's changelog text, APK download URL and version
 * string, built by UpdateChecker when the remote version is newer. equals compares all three
 * fields, hashCode combines them in the same order, and toString prints them with labels for
 * logging.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateFeatures {
    public final String changelog;
    public final String apkUrl;
    public final String latestVersion;

    public UpdateFeatures(String changelog, String apkUrl, String latestVersion) {
        this.changelog = changelog;
        this.apkUrl = apkUrl;
        this.latestVersion = latestVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateFeatures)) {
            return false;
        }
        UpdateFeatures updateFeatures = (UpdateFeatures) obj;
        return Intrinsics.areEqual(this.changelog, updateFeatures.changelog) && Intrinsics.areEqual(this.apkUrl, updateFeatures.apkUrl) && Intrinsics.areEqual(this.latestVersion, updateFeatures.latestVersion);
    }

    @Override
    public final int hashCode() {
        // Equivalent to ((changelog * 31) + apkUrl) * 31 + latestVersion, the usual 31-multiplier
        // combination over the three fields in declaration order.
        return this.latestVersion.hashCode() + (this.changelog.hashCode() * 31 + this.apkUrl.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("UpdateFeatures(changelog=");
        builder.append(this.changelog);
        builder.append(", apk_url=");
        builder.append(this.apkUrl);
        builder.append(", latestversion=");
        return builder.append(this.latestVersion).append(")").toString();
    }
}
