package app.core;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.gms.location.LocationResult;

import app.channel.EventSink;
import app.channel.StreamHandler;
import app.collect.ItemCollector;
import app.collect.MultimapBuilder;
import app.collections.ArrayValuesBuilder;
import app.collections.Checks;
import app.collections.CompactMap;
import app.collections.ListType;
import app.collections.Lists;
import app.collections.ValuesBuilder;
import app.data.NotificationKeyword;
import app.data.TrackOutput;
import app.dispatch.DispatchState;
import app.dispatcher.DispatchHandle;
import app.dispatcher.Dispatcher;
import app.entry.EntryProvider;
import app.entry.TypedEntry;
import app.geo.ErrorCallback;
import app.image.ExpiringCache;
import app.insets.InsetsListener;
import app.insets.InsetsState;
import app.insets.ViewRegistry;
import app.insets.WindowInsetsData;
import app.layout.ChildLayoutParams;
import app.list.BoundsCallback;
import app.list.ItemLayoutParams;
import app.list.ListLayout;
import app.location.LocationSession;
import app.location.LocationTracker;
import app.notification.NotificationKey;
import app.notification.NotificationRecord;
import app.period.ChildPeriod;
import app.period.MergedPeriod;
import app.profile.DiagnosticsCallback;
import app.request.Request;
import app.request.RequestConfig;
import app.request.ResultCallback;
import app.rtsp.HeaderNames;
import app.scan.ScanSource;
import app.scan.model.FrameInfo;
import app.scan.model.Group;
import app.scan.model.InfoBlock;
import app.scan.model.Range;
import app.scan.model.SessionInfo;
import app.scan.model.SizeInfo;
import app.scan.model.TimeInfo;
import app.scan.parcel.AnnotationData;
import app.scan.parcel.AppInfoData;
import app.scan.parcel.CompleteInfoData;
import app.scan.parcel.FrameData;
import app.scan.parcel.GroupData;
import app.scan.parcel.LinkData;
import app.scan.parcel.NameData;
import app.scan.parcel.RangeData;
import app.scan.parcel.ScanRecord;
import app.scan.parcel.SessionData;
import app.scan.parcel.SizeData;
import app.scan.parcel.TimeData;
import app.scan.parcel.UrlData;
import app.segment.SegmentIndex;
import app.source.Period;
import app.source.PeriodCallback;
import app.source.TrackGroupList;
import app.stream.SinkHolder;
import app.task.Completer;
import app.task.CompletionSource;
import app.task.SuccessListener;
import app.text.Strings;
import app.track.TrackSet;
import app.ui.ViewCallback;
import app.util.Logger;
import app.util.Util;
import app.web.ProviderFactory;
import app.webkit.BoundaryCaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * One adapter serves many interfaces. Each method casts instance to the type it needs, so calling
 * a method whose cast does not match the stored instance throws ClassCastException.
 */
public final class BridgeAdapter implements StreamHandler, EntryProvider, ResultCallback, PeriodCallback, ScanSource, ViewCallback, BoundsCallback, SuccessListener, InsetsListener, SegmentIndex, DiagnosticsCallback, ProviderFactory {
    public int kind;
    public Object instance;

    /**
     * Kinds 16, 20, 24, 25 and 29 create their own backing object. Any other kind leaves instance
     * null unless it is assigned later.
     */
    public BridgeAdapter(int i) {
        this.kind = i;
        switch (i) {
            case 16:
                this.instance = new MultimapBuilder(10);
                return;
            case 20:
                this.instance = new CompletionSource();
                return;
            case 24:
                this.instance = new ItemCollector();
                return;
            case 25:
                this.instance = new CopyOnWriteArrayList();
                return;
            case 29:
                this.instance = new ExpiringCache(4);
                return;
            default:
                return;
        }
    }

    public BridgeAdapter(int i, Object instance) {
        this.kind = i;
        this.instance = instance;
    }

    /**
     * this(16) must run first, because addHeader casts instance to the MultimapBuilder that kind
     * 16 creates. User-Agent and CSeq are always added, and Session only when non-null. For
     * example, cseq 3 adds CSeq with value "3".
     */
    public BridgeAdapter(String userAgent, String session, int cseq) {
        this(16);
        addHeader("User-Agent", userAgent);
        addHeader("CSeq", String.valueOf(cseq));
        if (session != null) {
            addHeader("Session", session);
        }
    }

    /**
     * Blank or null values add nothing, so callers can pass "" to mean no key of this kind.
     */
    public static void addKey(String name, String value, ArrayList keys) {
        if (!isBlank(value)) {
            keys.add(new NotificationKey(name, value));
        }
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns an empty list when the trimmed text is empty; text itself must be non-null.
     * Source-specific keys come first, then cross_notification_id for any source. Every key ends
     * with the trimmed text, so the same ids with different text give different keys.
     */
    public static ArrayList buildNotificationKeys(NotificationRecord record, String text) {
        ArrayList keys = new ArrayList();
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return keys;
        }
        String source = record.source;
        boolean isJpush = "jpush".equals(source);
        String crossKey = "";
        String title = record.title;
        String packageName = record.packageName;
        String notificationId = record.notificationId;
        if (isJpush) {
            String messageId = record.messageId;
            // The message-id key is used when present; the notification-id key below is only tried
            // when the message id is blank.
            addKey("jpush_msg", isBlank(messageId) ? "" : Strings.concat("jpush_msg:", messageId, "|", trimmed), keys);
            if (isBlank(messageId)) {
                String jpushKey;
                if (isBlank(notificationId)) {
                    jpushKey = "";
                } else {
                    StringBuilder sb = Strings.builder("jpush_notification_id:", packageName, "|", notificationId, "|");
                    String trimmedTitle;
                    if (title == null) {
                        trimmedTitle = "";
                    } else {
                        trimmedTitle = title.trim();
                    }
                    // A null or blank title falls back to the trimmed text, so the text may appear
                    // twice.
                    jpushKey = sb.append(trimmedTitle.isEmpty() ? trimmed : trimmedTitle).append("|").append(trimmed).toString();
                }
                addKey("jpush_notification_id", jpushKey, keys);
            }
        } else if ("notification".equals(source)) {
            // Only a blank id is left at 0 here. A non-numeric id also stays 0, per the catch
            // below.
            boolean blankId = isBlank(notificationId);
            int id = 0;
            if (!blankId) {
                try {
                    id = Integer.parseInt(notificationId.trim());
                } catch (NumberFormatException e) {
                    // an id that is not a number counts as 0
                }
            }
            String rawKey = record.key;
            String key = null;
            if (rawKey != null) {
                String trimmedKey = rawKey.trim();
                if (!trimmedKey.isEmpty()) {
                    key = trimmedKey;
                }
            }
            long postTime = record.postTime;
            String base;
            // Without a key, the base is built from package, numeric id and tag. For example,
            // packageName " p ", id "12", tag null, postTime 1000 and title null give
            // "p|12||1000|".
            if (key == null) {
                StringBuilder sb2 = new StringBuilder().append(packageName == null ? "" : packageName.trim()).append("|").append(id)
                        .append("|");
                String tag = record.tag;
                base = sb2.append(tag == null ? "" : tag.trim()).append("|").append(postTime).append("|")
                        .append(title == null ? "" : title.trim()).toString();
            } else {
                // A non-blank key replaces package, id and tag. Post time and trimmed title are
                // still appended.
                base = new StringBuilder().append(key).append("|").append(postTime).append("|")
                        .append(title == null ? "" : title.trim()).toString();
            }
            addKey("notification_key", isBlank(base) ? "" : Strings.concat("notification_key:", base, "|", trimmed), keys);
        }
        // crossKey stays "" when notificationId is blank, so addKey below skips it.
        if (!isBlank(notificationId)) {
            StringBuilder sb3 = Strings.builder("cross_notification_id:", packageName, "|", notificationId, "|");
            if (title != null) {
                crossKey = title.trim();
            }
            // Same fallback as the jpush key. For example, title null and text " msg " end the key
            // with "msg|msg".
            if (crossKey.isEmpty()) {
                crossKey = trimmed;
            }
            crossKey = sb3.append(crossKey).append("|").append(trimmed).toString();
        }
        addKey("cross_notification_id", crossKey, keys);
        return keys;
    }

    @Override
    public int getParentBottom() {
        // Bottom limit for children is the layout height minus its bottom padding.
        ListLayout layout = (ListLayout) this.instance;
        return layout.height - layout.getPaddingBottom();
    }

    @Override
    public View getChildAt(int index) {
        return ((ListLayout) this.instance).getChildAt(index);
    }

    @Override
    public int getParentTop() {
        return ((ListLayout) this.instance).getPaddingTop();
    }

    @Override
    public int getBottomEdge(View child) {
        // The edge includes decoration insets and margin. For example, bottom 100, insets.bottom 4
        // and bottomMargin 8 give 112.
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) child.getLayoutParams();
        return child.getBottom() + ((ItemLayoutParams) child.getLayoutParams()).insets.bottom + layoutParams.bottomMargin;
    }

    @Override
    public void reportInstallResult(int i, Serializable serializable) {
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // For codes 6, 7 and 8 the serializable is cast to Throwable, so callers must pass a
        // Throwable or null for those codes.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) serializable);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.instance).setResultCode(i);
    }

    @Override
    public void startListening(Object arguments, EventSink sink) {
        SinkHolder holder = new SinkHolder();
        holder.sink = sink;
        SinkState state = (SinkState) ((BridgeAdapter) this.instance).instance;
        state.holder = holder;
        state.refresh();
    }

    @Override
    public long getLastSample(long value, long bound) {
        return -9223372036854775807L;
    }

    @Override
    public Range getRange() {
        RangeData rangeData = ((ScanRecord) this.instance).range;
        if (rangeData != null) {
            return new Range(rangeData.start, rangeData.end);
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public long adjustTime(long value) {
        return 1L;
    }

    @Override
    public long computeRate(long value, long bound) {
        return 1L;
    }

    @Override
    public TypedEntry getAnnotation() {
        AnnotationData annotationData = ((ScanRecord) this.instance).annotation;
        if (annotationData != null) {
            // The annotation entry is built with a fixed 2 as its second argument.
            return new TypedEntry(annotationData.type, 2, annotationData.label, annotationData.value);
        }
        return null;
    }

    @Override
    public InfoBlock getAppInfo() {
        AppInfoData appInfoData = ((ScanRecord) this.instance).appInfo;
        if (appInfoData == null) {
            return null;
        }
        NameData nameData = appInfoData.name;
        InfoBlock name;
        if (nameData == null) {
            name = null;
        } else {
            name = new InfoBlock(nameData.first, nameData.second, nameData.third, nameData.fourth, nameData.fifth, nameData.sixth, nameData.seventh);
        }
        ArrayList sizes = new ArrayList();
        SizeData[] sizeDataArr = appInfoData.sizes;
        if (sizeDataArr != null) {
            for (SizeData sizeData : sizeDataArr) {
                if (sizeData != null) {
                    sizes.add(new SizeInfo(sizeData.value, sizeData.kind));
                }
            }
        }
        ArrayList frames = new ArrayList();
        FrameData[] frameDataArr = appInfoData.frames;
        if (frameDataArr != null) {
            for (FrameData frameData : frameDataArr) {
                if (frameData != null) {
                    frames.add(new FrameInfo(frameData.kind, frameData.primary, frameData.secondary, frameData.tertiary));
                }
            }
        }
        String[] entries = appInfoData.entries;
        // Arrays.asList gives a fixed-size view backed by the record's array, while the fallback
        // is a growable list.
        List entryList = entries != null ? Arrays.asList(entries) : new ArrayList();
        ArrayList groups = new ArrayList();
        GroupData[] groupDataArr = appInfoData.groups;
        if (groupDataArr != null) {
            for (GroupData groupData : groupDataArr) {
                if (groupData != null) {
                    groups.add(new Group(groupData.kind, groupData.values));
                }
            }
        }
        return new InfoBlock(name, appInfoData.primaryLabel, appInfoData.secondaryLabel, sizes, frames, entryList, groups);
    }

    public void addHeader(String name, String value) {
        // Name and value are trimmed, and the name is normalized before lookup, so differently
        // spaced or cased forms can land under one key.
        String headerName = HeaderNames.normalize(name.trim());
        String headerValue = value.trim();
        MultimapBuilder builder = (MultimapBuilder) this.instance;
        // Entry checks run before the map is touched, so a rejected pair leaves the builder
        // unchanged.
        Checks.requireEntry(headerName, headerValue);
        CompactMap map = (CompactMap) builder.map;
        // The map is created lazily on the first header.
        if (map == null) {
            map = CompactMap.create();
            builder.map = map;
        }
        ValuesBuilder values = (ValuesBuilder) map.get(headerName);
        // The first value for a name creates its list with capacity 4. Later values append in call
        // order, and duplicates are kept.
        if (values == null) {
            ListType listType = Lists.DEFAULT;
            Checks.requireNonNegative(4, "expectedSize");
            values = new ArrayValuesBuilder(4);
            CompactMap map2 = (CompactMap) builder.map;
            if (map2 == null) {
                map2 = CompactMap.create();
                builder.map = map2;
            }
            map2.put(headerName, values);
        }
        values.add(headerValue);
    }

    /**
     * Lines are handled in list order, so repeated names keep their line order.
     */
    public void addHeaders(List lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            String label = Util.LABEL;
            // "Name: value" lines; anything without a colon is skipped
            String[] parts = line.split(":\\s?", 2);
            if (parts.length == 2) {
                addHeader(parts[0], parts[1]);
            }
        }
    }

    @Override
    public NotificationKeyword getLink() {
        LinkData linkData = ((ScanRecord) this.instance).link;
        if (linkData != null) {
            // getLink passes 1 here where getUrl passes 2.
            return new NotificationKeyword(linkData.text, linkData.target, 1);
        }
        return null;
    }

    @Override
    public Rect getBounds() {
        ScanRecord record = (ScanRecord) this.instance;
        if (record.points == null) {
            return null;
        }
        int maxY = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i < record.points.length; i++) {
            minX = Math.min(minX, record.points[i].x);
            maxX = Math.max(maxX, record.points[i].x);
            minY = Math.min(minY, record.points[i].y);
            maxY = Math.max(maxY, record.points[i].y);
        }
        return new Rect(minX, minY, maxX, maxY);
    }

    @Override
    public TrackOutput getTrackOutput(long index) {
        return (TrackOutput) this.instance;
    }

    @Override
    public long getUpperBound(long value, long bound) {
        return bound;
    }

    @Override
    public long getZeroOffset(long value, long bound) {
        return 0L;
    }

    @Override
    public long getFirstAvailable(long value, long bound) {
        return 0L;
    }

    @Override
    public long getTimeAt(long index) {
        return 0L;
    }

    @Override
    public byte[] getPayloadBytes() {
        return ((ScanRecord) this.instance).payloadBytes;
    }

    @Override
    public void onSuccess(Object result) {
        ((Completer) ((TaskHandle) this.instance).completer).target.finish();
    }

    @Override
    public Point[] getPoints() {
        return ((ScanRecord) this.instance).points;
    }

    @Override
    public int getStatus() {
        return ((ScanRecord) this.instance).status;
    }

    @Override
    public void resetListener() {
        SinkState state = (SinkState) ((BridgeAdapter) this.instance).instance;
        state.holder = null;
        state.refresh();
    }

    @Override
    public void onLocationEvent(Object obj) {
        switch (this.kind) {
            case 5:
                LocationTracker tracker = (LocationTracker) obj;
                LocationResult locationResult = (LocationResult) this.instance;
                synchronized (tracker) {
                    // With no position callback, updates are removed and the error callback, if
                    // set, receives 2.
                    if (tracker.session.positionChangedCallback == null) {
                        Log.e("FlutterGeolocator", "LocationCallback was called with empty locationResult or no positionChangedCallback was registered.");
                        LocationSession session = tracker.session;
                        session.client.removeUpdates(session.callback);
                        ErrorCallback errorCallback = tracker.session.errorCallback;
                        if (errorCallback != null) {
                            errorCallback.onError(2);
                        }
                    } else {
                        List list = locationResult.a;
                        // Takes the last element of the list; an empty list delivers nothing.
                        Location location = list.size() == 0 ? null : (Location) list.get(list.size() - 1);
                        if (location != null) {
                            // Extras are made non-null before putBoolean below reads getExtras().
                            if (location.getExtras() == null) {
                                location.setExtras(Bundle.EMPTY);
                            }
                            if (tracker.options != null) {
                                location.getExtras().putBoolean("geolocator_use_mslAltitude", tracker.options.useMslAltitude);
                            }
                            // The location listener is notified before the position callback.
                            tracker.session.locationListener.onLocation(location);
                            tracker.session.positionChangedCallback.onPositionChanged(location);
                        }
                    }
                }
                return;
            default:
                DispatchState state = ((DispatchHandle) this.instance).state;
                Request request;
                // pending is cleared and the request read under the state lock. The send happens
                // outside the lock, and a null request sends nothing.
                synchronized (state) {
                    state.pending = false;
                    request = ((RequestConfig) state.config).request;
                }
                if (request != null) {
                    ((Dispatcher) state.dispatcher).send(request, 2441);
                }
                return;
        }
    }

    @Override
    public String getIdentifier() {
        return ((ScanRecord) this.instance).identifier;
    }

    @Override
    public void onSourceReady(Period period) {
        MergedPeriod mergedPeriod = (MergedPeriod) this.instance;
        mergedPeriod.callback.onSourceReady(mergedPeriod);
    }

    @Override
    public SessionInfo getSessionInfo() {
        SessionData sessionData = ((ScanRecord) this.instance).sessionInfo;
        if (sessionData == null) {
            return null;
        }
        return new SessionInfo(sessionData.first, sessionData.second, sessionData.third, sessionData.fourth, sessionData.fifth, sessionData.sixth, sessionData.seventh,
                sessionData.eighth, sessionData.ninth, sessionData.tenth, sessionData.eleventh, sessionData.twelfth, sessionData.thirteenth, sessionData.fourteenth);
    }

    @Override
    public String getTitle() {
        return ((ScanRecord) this.instance).title;
    }

    @Override
    public int getVersion() {
        return ((ScanRecord) this.instance).version;
    }

    @Override
    public int getTopEdge(View child) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) child.getLayoutParams();
        return child.getTop() - ((ItemLayoutParams) child.getLayoutParams()).insets.top - layoutParams.topMargin;
    }

    @Override
    public long getOffset() {
        return 0L;
    }

    @Override
    public WindowInsetsData onApplyWindowInsets(View view, WindowInsetsData insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.instance;
        // Equal insets return early and skip relayout.
        if (Objects.equals(coordinatorLayout.mLastInsets, insets)) {
            return insets;
        }
        coordinatorLayout.mLastInsets = insets;
        // The status bar background is drawn only when the top system inset is positive.
        boolean z = insets.getSystemTop() > 0;
        coordinatorLayout.mDrawStatusBarBackground = z;
        // Drawing is skipped only when there is neither a status-bar background nor a view
        // background.
        coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
        InsetsState insetsState = insets.impl;
        if (!insetsState.isConsumed()) {
            int childCount = coordinatorLayout.getChildCount();
            int i = 0;
            while (i < childCount) {
                WeakHashMap registry = ViewRegistry.registry;
                View childAt = coordinatorLayout.getChildAt(i);
                if (childAt.getFitsSystemWindows()) {
                    if (((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && insetsState.isConsumed()) {
                        break;
                    }
                }
                i++;
            }
        }
        coordinatorLayout.requestLayout();
        return insets;
    }

    public void reportSinkError(Exception e) {
        // The error is always logged. It is forwarded only when the dispatcher has a handler.
        Logger.error("MediaCodecAudioRenderer", "Audio sink error", e);
        AudioEventDispatcher dispatcher = ((AudioRenderer) this.instance).eventDispatcher;
        Handler handler = dispatcher.handler;
        if (handler != null) {
            handler.post(new DispatchTask(dispatcher, e, 8));
        }
    }

    public void finishBuild() {
        // Each call decrements pendingCount and returns while it is still positive, so only the
        // last pending child builds the merged list.
        MergedPeriod mergedPeriod = (MergedPeriod) this.instance;
        if (--mergedPeriod.pendingCount > 0) {
            return;
        }
        // Track groups are concatenated in child order. For example, children with 2 and 3 groups
        // give 5 entries, with the first child's at 0 and 1.
        int total = 0;
        for (ChildPeriod child : mergedPeriod.children) {
            child.ensurePrepared();
            total += child.trackGroups.length;
        }
        TrackSet[] trackSets = new TrackSet[total];
        int index = 0;
        for (ChildPeriod child : mergedPeriod.children) {
            child.ensurePrepared();
            int count = child.trackGroups.length;
            int i = 0;
            while (i < count) {
                child.ensurePrepared();
                trackSets[index] = child.trackGroups.get(i);
                i++;
                index++;
            }
        }
        // The callback fires only after trackGroups is assigned.
        mergedPeriod.trackGroups = new TrackGroupList(trackSets);
        mergedPeriod.callback.onPrepared(mergedPeriod);
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.instance).getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryCaster.cast(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.instance).getStatics());
    }

    @Override
    public NotificationKeyword getUrl() {
        UrlData urlData = ((ScanRecord) this.instance).url;
        if (urlData != null) {
            return new NotificationKeyword(urlData.text, urlData.target, 2);
        }
        return null;
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) BoundaryCaster.cast(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.instance).getWebkitToCompatConverter());
    }

    @Override
    public SizeInfo getSizeInfo() {
        SizeData sizeData = ((ScanRecord) this.instance).sizeInfo;
        if (sizeData != null) {
            return new SizeInfo(sizeData.value, sizeData.kind);
        }
        return null;
    }

    @Override
    public FrameInfo getFrameInfo() {
        FrameData frameData = ((ScanRecord) this.instance).frameInfo;
        if (frameData != null) {
            return new FrameInfo(frameData.kind, frameData.primary, frameData.secondary, frameData.tertiary);
        }
        return null;
    }

    @Override
    public InfoBlock getCompleteInfo() {
        CompleteInfoData completeInfoData = ((ScanRecord) this.instance).completeInfo;
        if (completeInfoData == null) {
            return null;
        }
        TimeInfo end = null;
        // start and end are each null when their data is missing.
        TimeData startData = completeInfoData.start;
        TimeInfo start = startData != null ? new TimeInfo(startData.raw) : null;
        TimeData endData = completeInfoData.end;
        if (endData != null) {
            end = new TimeInfo(endData.raw);
        }
        return new InfoBlock(completeInfoData.first, completeInfoData.second, completeInfoData.third, completeInfoData.fourth, completeInfoData.fifth, start, end);
    }
}
