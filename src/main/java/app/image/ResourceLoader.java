/*
 * Plays several roles, chosen by the kind field and by which method is called. It opens raw
 * resources as a stream or a file descriptor, builds loaders for resource ids, and reports how far
 * an image MIME type can be decoded. It also chooses a codec adapter, queries identifier content
 * providers, and assembles a transport component from providers. Most members read the context
 * field, which the kind-only constructor leaves null. buildComponent rejects a null context, while
 * createAdapter and the loaders work with it or pass it on. Kind 5 works with asset file
 * descriptors and every other kind works with input streams.
 */
package app.image;

import adapters.DefaultAdapterFactory;

import appcontext.ContextProvider;

import asynccodec.AsyncAdapterFactory;

import cache.SingletonProvider;

import codec.CodecAdapter;
import codec.CodecAdapterFactory;
import codec.ThreadSupplier;

import composite.QuadProvider;
import composite.TripleProvider;

import inject.ValueProvider;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import loader.ContextLoader;
import loader.Loader;
import loader.LoaderFactory;
import loader.LoaderRegistry;
import loader.ResourceModelLoader;
import loader.ResourceOpener;

import media.MimeTypeUtil;
import media.TrackFormat;

import pairing.PairedProvider;

import renderer.RendererSupport;

import scheduling.SchedulerProvider;

import setup.Configuration;

import sources.SourceProvider;

import time.WallClock;

import transport.ExecutorFactory;
import transport.TransportComponent;

import util.MediaLog;
import util.MediaUtil;

import wrapping.TaggedProvider;

public final class ResourceLoader implements CodecAdapterFactory, LoaderFactory, ResourceOpener {
    public Context context;
    public final int kind;

    // Reports how far an image format can be decoded on this device
    public static int getDecodeFlags(TrackFormat fmt) {
        // A missing or non-image MIME type gives a support value of 0. An image type not listed
        // below, or one whose API requirement is not met, gives 1, and a decodable type gives 4.
        if (fmt.mimeType != null && MimeTypeUtil.isImage(fmt.mimeType)) {
            String mime = fmt.mimeType;
            String tag = MediaUtil.deviceInfo;
            int hwAlpha = -1;
            switch (mime) {
                case "image/avif":
                    hwAlpha = 0;
                    break;
                case "image/heic":
                    hwAlpha = 1;
                    break;
                case "image/heif":
                    hwAlpha = 2;
                    break;
                case "image/jpeg":
                    hwAlpha = 3;
                    break;
                case "image/webp":
                    hwAlpha = 4;
                    break;
                case "image/bmp":
                    hwAlpha = 5;
                    break;
                case "image/png":
                    hwAlpha = 6;
                    break;
                default:
                    break;
            }
            switch (hwAlpha) {
                case 0:
                    // AVIF needs API 34, and HEIC or HEIF needs API 26. Below those levels the
                    // break falls through to the value-1 result, so for example image/heic on API
                    // 25 gives create(1, 0, 0, 0).
                    if (Build.VERSION.SDK_INT >= 34) {
                        return RendererSupport.create(4, 0, 0, 0);
                    }
                    break;
                case 1:
                case 2:
                    if (Build.VERSION.SDK_INT >= 26) {
                        return RendererSupport.create(4, 0, 0, 0);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    // JPEG, WebP, BMP and PNG give 4 on every API level.
                    return RendererSupport.create(4, 0, 0, 0);
                default:
                    break;
            }
            return RendererSupport.create(1, 0, 0, 0);
        }
        return RendererSupport.create(0, 0, 0, 0);
    }

    @Override // ResourceOpener
    public final Class getDataClass() {
        // This must agree with loadResource and closeResource, which make the same kind-5 choice.
        switch (this.kind) {
            case 5:
                return AssetFileDescriptor.class;
            default:
                return InputStream.class;
        }
    }

    @Override // ResourceOpener
    public final Object loadResource(int resId, Resources.Theme theme, Resources resources) {
        switch (this.kind) {
            case 5:
                return resources.openRawResourceFd(resId);
            default:
                return resources.openRawResource(resId);
        }
    }

    @Override // ResourceOpener
    public final void closeResource(Object resource) throws IOException {
        // The cast follows kind, so the resource must come from loadResource on an object of the
        // same kind. Otherwise the cast throws ClassCastException.
        switch (this.kind) {
            case 5:
                ((AssetFileDescriptor) resource).close();
                return;
            default:
                ((InputStream) resource).close();
                return;
        }
    }

    // Reads one identifier from the vivo identifier content providers
    public String queryVivoId(int format, String packageName) {
        Uri uri;
        // The format chooses which identifier is read. Cases 1, 2 and 4 append the package name to
        // the path. Any other value returns null without querying.
        switch (format) {
            case 0:
                uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                break;
            case 1:
                uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/VAID_" + packageName);
                break;
            case 2:
                uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/AAID_" + packageName);
                break;
            case 3:
                uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/UDID");
                break;
            case 4:
                uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAIDSTATUS_" + packageName);
                break;
            case 5:
                uri = Uri.parse("content://com.vivo.abe.exidentifier/guid");
                break;
            default:
                uri = null;
                break;
        }
        if (uri == null) {
            return null;
        }
        // Only the first row's "value" column is read, and the cursor is closed on every exit
        // path.
        String identifier = null;
        Cursor cursor = null;
        try {
            try {
                Cursor cursor2 = this.context.getContentResolver().query(uri, null, null, null, null);
                cursor = cursor2;
                if (cursor2 != null) {
                    if (cursor2.moveToNext()) {
                        identifier = cursor.getString(cursor.getColumnIndex("value"));
                    }
                } else {
                    Log.d("VMS_SDK_DB", "return cursor is null,return");
                }
            } catch (Exception e) {
                Log.e("VMS_SDK_DB", "return cursor is error");
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        if (cursor != null) {
            cursor.close();
        }
        return identifier;
    }

    @Override // CodecAdapterFactory
    public final CodecAdapter createAdapter(Configuration configuration) throws IOException {
        // Below API 31, the asynchronous adapter is used only when a context is set, the API is 28
        // or higher, and the device reports the TV-screen system feature. Otherwise the default
        // factory builds the adapter. From API 31 the asynchronous path is always taken.
        if (Build.VERSION.SDK_INT < 31) {
            int i = Build.VERSION.SDK_INT;
            Context context = this.context;
            if (context == null || i < 28 || !context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")) {
                return new DefaultAdapterFactory().createAdapter(configuration);
            }
        }
        // The track type comes from the format's MIME type and is used both in the log line and
        // for both thread suppliers.
        int getTrackType = MimeTypeUtil.getTrackType(((TrackFormat) configuration.format).mimeType);
        MediaLog.info("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + MediaUtil.getTrackTypeName(getTrackType));
        AsyncAdapterFactory serviceDispatcher = new AsyncAdapterFactory(new ThreadSupplier(getTrackType, 0), new ThreadSupplier(getTrackType, 1));
        serviceDispatcher.synchronizeCalls = true;
        return serviceDispatcher.createAdapter(configuration);
    }

    // Wires the component's providers around the set context
    public final TransportComponent buildComponent() {
        // Each provider is built from ones already stored on the builder or created just before
        // it. The executor, context, registry and store must therefore be set before the triple,
        // scheduler, configuration and quad that take them.
        Context context = this.context;
        if (context != null) {
            TransportComponent builder = new TransportComponent();
            builder.executorProvider = SingletonProvider.wrap(ExecutorFactory.INSTANCE);
            ContextProvider contextWrapper = new ContextProvider(context);
            builder.contextProvider = contextWrapper;
            TaggedProvider contextTagged = new TaggedProvider(6, contextWrapper);
            builder.registryProvider = SingletonProvider.wrap(new PairedProvider(10, contextWrapper, contextTagged));
            ContextProvider storeContext = builder.contextProvider;
            SourceProvider source = new SourceProvider(4, storeContext);
            // The single storeProvider instance is passed to the triple, the scheduler, the
            // configuration and the quad, several times each. All of them therefore share one
            // store provider.
            ValueProvider storeProvider = SingletonProvider.wrap(new TaggedProvider(12, source));
            builder.storeProvider = storeProvider;
            WallClock clock = new WallClock();
            ContextProvider runtimeContext = builder.contextProvider;
            TripleProvider triple = new TripleProvider(runtimeContext, storeProvider, clock, 24);
            ValueProvider executor = builder.executorProvider;
            ValueProvider registry = builder.registryProvider;
            SchedulerProvider scheduler = new SchedulerProvider(executor, registry, triple, storeProvider, storeProvider, 7);
            Configuration setup = new Configuration(runtimeContext, registry, storeProvider, triple, executor, storeProvider);
            QuadProvider quad = new QuadProvider(executor, storeProvider, triple, storeProvider, 10);
            // The runtime provider combines the scheduler, configuration and quad built above, so
            // it must be created last.
            builder.runtimeProvider = SingletonProvider.wrap(new TripleProvider(scheduler, setup, quad, 21));
            return builder;
        }
        // Without a context nothing is built, and the message names the Context class.
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
    }

    @Override // LoaderFactory
    public final Loader createLoader(LoaderRegistry registry) {
        // Kinds 5 and 6 pass this object as the resource opener, so the loader uses the descriptor
        // or stream logic above. Kind 7 instead wraps the registry's Integer-to-InputStream
        // loader. Any other kind returns a ContextLoader.
        switch (this.kind) {
            case 5:
                Context context = this.context;
                return new ResourceModelLoader(context, this);
            case 6:
                Context context2 = this.context;
                return new ResourceModelLoader(context2, this);
            case 7:
                Loader streamLoader = registry.build(Integer.class, InputStream.class);
                Context context3 = this.context;
                return new ResourceModelLoader(context3, streamLoader);
            default:
                Context context4 = this.context;
                return new ContextLoader(context4, 1);
        }
    }

    /**
     * The context stays null, so buildComponent throws and the loaders receive null.
     */
    public ResourceLoader(int kind) {
        this.kind = kind;
    }

    public ResourceLoader(Context context) {
        this.kind = 0;
        // getClass makes a null context fail here with a NullPointerException instead of failing
        // later.
        context.getClass();
        this.context = context;
    }

    /**
     * No null check is made, so a null context is stored as given.
     */
    public ResourceLoader(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
