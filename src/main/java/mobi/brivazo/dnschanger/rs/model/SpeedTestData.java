/*
 * Extends a DNS entry with a ping time and with success and custom flags to hold one speed-test
 * result, copying the server fields from another entry. Equality and hashing stay name-only
 * through the parent, so results for the same server name match each other.
 */
package mobi.brivazo.dnschanger.rs.model;

import java.text.DecimalFormat;

public class SpeedTestData extends DNSDataModel {


    private boolean is_custom;
    private boolean is_successful;
    private float ping_value;

    /**
     * Copies through the getters, so a null or empty address is stored as the text "Unspecified"
     * rather than as null.
     */
    public SpeedTestData(DNSDataModel dnsDataModel, float ping_value) {
        this.ping_value = ping_value;
        dns_name = dnsDataModel.getDnsName();
        dns_address = dnsDataModel.getDnsAddress();
        second_dns_address = dnsDataModel.getSecondDnsAddress();
        dns_v6_address = dnsDataModel.getDnsV6address();
        second_dns_v6_address = dnsDataModel.getSecondDnsV6address();
    }

    public boolean isSuccessful() {
        return is_successful;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public void setSuccessful(boolean successful) {
        is_successful = successful;
    }

    public boolean isCustom() {
        return is_custom;
    }

    public void setCustom(boolean custom) {
        is_custom = custom;
    }

    public void setSpeedTestData(DNSDataModel dnsDataModel) {
        dns_name = dnsDataModel.getDnsName();
        dns_address = dnsDataModel.getDnsAddress();
        second_dns_address = dnsDataModel.getSecondDnsAddress();
        dns_v6_address = dnsDataModel.getDnsV6address();
        second_dns_v6_address = dnsDataModel.getSecondDnsV6address();
    }

    public float getPingValue() {
        return ping_value;
    }

    public void setPingValue(float ping_value) {
        this.ping_value = ping_value;
    }

    /**
     * Formats with two decimals and a " ms" suffix, so 12.3456 gives "12.35 ms", but below 1 the
     * integer part is dropped and 0.5 gives ".50 ms"; the decimal separator follows the default
     * locale.
     */
    public String getPingValueMs() {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        return decimalFormat.format(ping_value) + " ms";
    }


    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
