/*
 * Mutable holder for one ARP table entry's text fields; toString wraps every field in single
 * quotes, so an unset field prints as 'null'.
 */
package cn.jiguang.commons.dispatch;

public final class ArpInfo {

    @Override
    public final String toString() {
        return "ArpInfo{" +
                "ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", device='" + device + '\'' +
                ", state='" + state + '\'' +
                ", hwType='" + hwType + '\'' +
                ", flags='" + flags + '\'' +
                '}';
    }

    public String ip;
    public String mac;
    public String device;
    public String state;
    public String hwType;
    public String flags;

}
