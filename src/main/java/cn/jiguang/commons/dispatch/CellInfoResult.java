/*
 * Mutable holder for one cell-network reading: identifiers, operator code and name, network and
 * radio type, plus a count. toString uses short labels such as cid, lac, mcc and mnc, and prints
 * bssCount in quotes under "bsss".
 */
package cn.jiguang.commons.dispatch;

public final class CellInfoResult {

    public long cellId;
    public int locationAreaCode;
    public int mobileCountryCode;
    public int mobileNetworkCode;
    public String operatorCode;
    public String operatorName;
    public String networkType;
    public String radioType;
    public int bssCount;

    @Override
    public String toString() {
        return "CellInfoResult{" +
                "cid=" + cellId +
                ", lac=" + locationAreaCode +
                ", mcc=" + mobileCountryCode +
                ", mnc=" + mobileNetworkCode +
                ", operator='" + operatorCode + '\'' +
                ", oprName='" + operatorName + '\'' +
                ", networkType='" + networkType + '\'' +
                ", radioType='" + radioType + '\'' +
                ", bsss='" + bssCount + '\'' +
                '}';
    }

}
