/*
 * Reads a process's cgroup file under /proc, keeps one parsed entry per line, and can be written
 * to and restored from a Parcel. The path constructor hands the path to the base class, then
 * splits the base class's content on newlines and silently drops any line whose entry parsing
 * throws. The Parcel constructor restores the base state first and the entry list second, the same
 * order writeToParcel uses. findBySubsystem then searches the stored entries.
 */
package cn.jiguang.commons.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parsed contents of /proc/{pid}/cgroup.
 */
public final class ProcCgroup extends ParcelableBase {

    public static ProcCgroup readForPid(int pid) throws IOException {
        return new ProcCgroup(String.format(Locale.ENGLISH, "/proc/%1$d/cgroup", pid));
    }

    private ProcCgroup(String path) throws IOException {
        super(path);

        String[] lines = content.split("\n");
        entries = new ArrayList<>();

        for (String line : lines) {
            try {
                entries.add(new ProcCgroupEntry(line));
            } catch (Throwable ignored) {
            }
        }
    }

    private ProcCgroup(Parcel in) {
        super(in);
        entries = in.createTypedArrayList(ProcCgroupEntry.CREATOR);
    }

    /**
     * Public route to the private Parcel constructor; the byte argument is ignored and only gives
     * this signature a distinct shape.
     */
    public ProcCgroup(Parcel in, byte unused) {
        this(in);
    }

    /**
     * Returns the first entry whose comma-separated controllers contain an exact match, e.g.
     * "cpu,cpuacct" matches "cpu" but not "cpuacc"; returns null when no entry matches.
     */
    public final ProcCgroupEntry findBySubsystem(String subsystem) {
        for (ProcCgroupEntry entry : entries) {
            String[] subsystems = entry.controllers.split(",");
            for (String x : subsystems) {
                if (x.equals(subsystem)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public static final Parcelable.Creator<ProcCgroup> CREATOR = new ProcCgroupCreator();

    public final ArrayList<ProcCgroupEntry> entries;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(entries);
    }

}
