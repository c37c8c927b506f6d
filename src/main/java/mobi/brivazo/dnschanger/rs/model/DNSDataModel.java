/*
 * Holds one named DNS server entry with up to two IPv4 and two IPv6 addresses, and passes it
 * between Android components as a Parcelable. The address getters turn a null or empty field into
 * the text "Unspecified". The one-argument getDnsAddress turns that text, null or empty back into
 * an empty string, so display values and input values map both ways. Writing to and reading from a
 * Parcel handle the five fields in the same fixed order. Equality and hashing look at the name
 * alone.
 */
package mobi.brivazo.dnschanger.rs.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

public class DNSDataModel implements Parcelable {

    /**
     * Package-private, so same-package subclasses assign these fields directly; any of them may be
     * null, which the address getters below report as "Unspecified".
     */
    String dns_name;
    String dns_address;
    String second_dns_address;
    String dns_v6_address;
    String second_dns_v6_address;


    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts values into the wrong fields.
     */
    protected DNSDataModel(Parcel in) {
        dns_name = in.readString();
        dns_address = in.readString();
        second_dns_address = in.readString();
        dns_v6_address = in.readString();
        second_dns_v6_address = in.readString();
    }

    /**
     * Used by the platform to rebuild an entry from a Parcel, for example when one is read back as
     * an Intent extra.
     */
    public static final Creator<DNSDataModel> CREATOR = new Creator<DNSDataModel>() {
        @Override
        public DNSDataModel createFromParcel(Parcel in) {
            return new DNSDataModel(in);
        }

        @Override
        public DNSDataModel[] newArray(int size) {
            return new DNSDataModel[size];
        }
    };

    public DNSDataModel() {
    }

    /**
     * Leaves both IPv6 fields null, so their getters report "Unspecified".
     */
    public DNSDataModel(String dns_name, String dns_address, String second_dns_address) {
        this.dns_name = dns_name;
        this.dns_address = dns_address;
        this.second_dns_address = second_dns_address;
    }

    public DNSDataModel(String dns_name, String dns_address, String second_dns_address, String dns_v6_address, String second_dns_v6_address) {
        this.dns_name = dns_name;
        this.dns_address = dns_address;
        this.second_dns_address = second_dns_address;
        this.dns_v6_address = dns_v6_address;
        this.second_dns_v6_address = second_dns_v6_address;
    }

    public String getDnsName() {
        return dns_name;
    }

    public void setDnsName(String dns_name) {
        this.dns_name = dns_name;
    }

    public String getDnsAddress() {
        if (dns_address == null || dns_address.isEmpty()) {
            return "Unspecified";
        }
        return dns_address;
    }

    public void setDnsAddress(String dns_address) {
        this.dns_address = dns_address;
    }

    /**
     * Ignores the field and normalises its argument instead: null, "" and "Unspecified" in any
     * letter case all give "", and anything else comes back as is, which undoes the placeholder
     * the getters add.
     */
    public String getDnsAddress(String dns_add) {
        if (dns_add == null || dns_add.isEmpty() || dns_add.equalsIgnoreCase("Unspecified")) {
            return "";
        }
        return dns_add;
    }

    public String getSecondDnsAddress() {
        if (second_dns_address == null || second_dns_address.isEmpty()) {
            return "Unspecified";
        }
        return second_dns_address;
    }

    public String getDnsV6address() {
        if (dns_v6_address == null || dns_v6_address.isEmpty()) {
            return "Unspecified";
        }
        return dns_v6_address;
    }

    public String getSecondDnsV6address() {
        if (second_dns_v6_address == null || second_dns_v6_address.isEmpty()) {
            return "Unspecified";
        }
        return second_dns_v6_address;
    }

    public void setSecondDnsAddress(String second_dns_address) {
        this.second_dns_address = second_dns_address;
    }

    public void setDnsV6address(String dns_v6_address) {
        this.dns_v6_address = dns_v6_address;
    }

    public void setSecondDnsV6address(String second_dns_v6_address) {
        this.second_dns_v6_address = second_dns_v6_address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dns_name);
        dest.writeString(dns_address);
        dest.writeString(second_dns_address);
        dest.writeString(dns_v6_address);
        dest.writeString(second_dns_v6_address);
    }

    /**
     * Equality uses only dns_name, so two entries with the same name but different addresses are
     * equal; any object that is not a DNSDataModel is not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DNSDataModel)) return false;
        DNSDataModel other = (DNSDataModel) obj;
        return TextUtils.equals(dns_name, other.dns_name);
    }

    /**
     * Hashes only the name, as equals compares only the name.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{dns_name});
    }
}
