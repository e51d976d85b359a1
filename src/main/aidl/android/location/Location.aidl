// Declares the platform's Location for the AIDL compiler, which has no framework declarations here.
package android.location;

parcelable Location;
