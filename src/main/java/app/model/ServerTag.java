/*
 * Empty interface; ParcelableServerInfo's parcel constructor accepts one as its second argument.
 */
package app.model;

public interface ServerTag {
}
