/*
 * Holds a name with a version and writes them to a Parcel. A version of -1 falls back to the
 * deprecated legacyVersion wherever the version is written, compared, hashed or printed, so ("a",
 * 7, -1) and ("a", 0, 7) are equal and hash alike. Equality compares the names null-safely, then
 * the resolved versions.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class VersionedName extends BaseParcelable {
    public static final Parcelable.Creator<VersionedName> CREATOR = new VersionedNameCreator();
    public final String name;

    @Deprecated
    public final int legacyVersion;
    public final long version;

    public VersionedName(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // A fixed int is followed by a zero placeholder that is later overwritten with the body
        // length.
        parcel.writeInt(-45243);
        parcel.writeInt(0);
        int dataPosition = parcel.dataPosition();
        MultiDexInstaller.writeHeader(parcel, 1, this.name);
        int legacy = this.legacyVersion;
        // The third argument matches the byte size of the value written next: 4 for the int and 8
        // for the long.
        MultiDexInstaller.writeHeader(parcel, 2, 4);
        parcel.writeInt(legacy);
        long resolvedVersion = this.version;
        if (resolvedVersion == -1) {
            resolvedVersion = (long) this.legacyVersion;
        }
        MultiDexInstaller.writeHeader(parcel, 3, 8);
        parcel.writeLong(resolvedVersion);
        int endPosition = parcel.dataPosition();
        // The length counts bytes from just after the placeholder to the end. Stepping back 4
        // bytes rewrites the placeholder, and the position then returns to the end so that later
        // writes append.
        int length = endPosition - dataPosition;
        parcel.setDataPosition(dataPosition - 4);
        parcel.writeInt(length);
        parcel.setDataPosition(endPosition);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof VersionedName)) {
            return false;
        }
        VersionedName versionedName = (VersionedName) obj;
        if ((this.name != null && this.name.equals(versionedName.name)) || (this.name == null && versionedName.name == null)) {
            if ((this.version == -1 ? (long) this.legacyVersion : this.version) == (versionedName.version == -1 ? (long) versionedName.legacyVersion : versionedName.version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the same name and resolved version that equals compares, keeping the two methods
     * consistent.
     */
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.name, Long.valueOf(this.version == -1 ? (long) this.legacyVersion : this.version)});
    }

    public final String toString() {
        return new ToStringHelper.Builder(this, (byte) 0).add("name", this.name).add("version", this.version == -1 ? (long) this.legacyVersion : this.version).toString();
    }
}
