/*
 * Lets a ServerInfo travel in a Parcel: writeToParcel writes name, address bytes and port in that
 * order, and the parcel constructor reads them back in the same order, with CREATOR driving that
 * constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ParcelableServerInfo extends ServerInfo implements Parcelable {
    public static final Parcelable.Creator<ParcelableServerInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new ParcelableServerInfo(parcel, null);
        }

        @Override
        public Object[] newArray(int size) {
            return new ParcelableServerInfo[size];
        }
    };

    public ParcelableServerInfo(Parcel parcel, ServerTag tag) {
        // Fields start empty and are filled from the parcel below.
        super(null, null, 0);
        name = parcel.readString();

        // The fixed 4-byte buffer matches an IPv4 address as written by writeToParcel.
        byte[] addressBytes = new byte[4];
        parcel.readByteArray(addressBytes);
        try {
            address = InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        port = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeByteArray(address.getAddress());
        parcel.writeInt(port);
    }

    /**
     * Shares the name and address references of the given object rather than copying them.
     */
    public ParcelableServerInfo(ServerInfo serverInfo) {
        super(serverInfo.name, serverInfo.address, serverInfo.port);
    }
}
