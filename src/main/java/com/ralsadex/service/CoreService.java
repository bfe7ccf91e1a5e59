/*
 * Runs a long-lived started service that watches the clipboard and accepts command broadcasts
 * while it exists. onCreate sets the static running flag, builds a CommandHandler on the looper
 * named io, and then registers the command receiver and the clipboard watcher; onDestroy undoes
 * both registrations. A broadcast whose action names a TriggerEvent is decoded in the receiver.
 * Immediate actions are sent as messages to the handler, so dispatchAction and the file copy run
 * on the io looper's thread rather than the receiver's. The debug event switches verbose logging
 * directly.
 */
package com.ralsadex.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DirType;
import com.ralsadex.vshining.clipboard.ClipboardWatcher;
import com.ralsadex.wink.dao.WinkDatabase;
import com.briteria.common.config.LooperCenter;
import com.briteria.common.config.TrackedService;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.util.FileUtils;

import java.io.File;

public class CoreService extends TrackedService {

    /**
     * Short-lived companion service. Every start command enters the foreground, removes that
     * foreground state together with its notification, and stops itself, so it keeps no state
     * between starts.
     */
    public static class VoidService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            // TAG is the outer class's constant, so these lines are logged under the same tag as
            // CoreService.
            AppLogger.info(TAG, "VoidService -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            AppLogger.info(TAG, "VoidService -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppLogger.info(TAG, "VoidService -> onStartCommand");
            // Id 1001 is the same id CoreService passes to startForeground.
            startForeground(1001, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Extra names read from command broadcasts. When copydb is true it wins over any action extra;
     * action holds an ImmediateAction constant name; debug is a boolean.
     */
    private static final String KEY_COPY_DB = "copydb";
    private static final String KEY_ACTION = "action";
    private static final String KEY_DEBUG = "debug";

    private static final String TAG = "CoreService";

    /**
     * Static so that startCoreService can check it without an instance. It is set in onCreate and
     * cleared in onDestroy, so it tracks the service's lifetime within this process only.
     */
    private static boolean isRunning = false;
    /**
     * One-shot flag that onStartCommand reads and then clears.
     */
    private boolean foregroundPending;

    /**
     * Created in onCreate before the receiver is registered, so onReceive always finds it
     * non-null.
     */
    private Handler serviceHandler;

    /**
     * listen to clipboard search feature
     */
    private ClipboardWatcher clipboardWatcher;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must equal a TriggerEvent constant name exactly. Other constants, such as
            // Periodicity, pass valueOf but match neither branch and are ignored.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                try {
                    // valueOf is case-sensitive and throws for unknown names, so a wrong action
                    // ends in the catch block below and is only logged.
                    final TriggerEvent event = TriggerEvent.valueOf(action);
                    if (event.equals(TriggerEvent.KeyEventImmediate)) {
                        // copydb=true takes priority, and the action extra is then not read at
                        // all.
                        if (intent.getBooleanExtra(KEY_COPY_DB, false)) {
                            // copy database
                            serviceHandler.obtainMessage(CommandHandler.HandleImmediate, ImmediateAction.ActionCopyDB).sendToTarget();
                        } else {
                            String immediate = intent.getStringExtra(KEY_ACTION);
                            if (!TextUtils.isEmpty(immediate)) {
                                // An unknown name throws here; nothing is sent to the handler and
                                // the exception is only logged.
                                ImmediateAction act = ImmediateAction.valueOf(immediate);
                                serviceHandler.obtainMessage(CommandHandler.HandleImmediate, act).sendToTarget();
                            }
                        }
                    } else if (event.equals(TriggerEvent.KeyEventDebug)) {
                        // A missing debug extra counts as false, so a KeyEventDebug broadcast
                        // without it turns debug logging off.
                        if (intent.getBooleanExtra(KEY_DEBUG, false)) {
                            AppLogger.setDebugEnabled(true, Log.VERBOSE);
                        } else {
                            AppLogger.setDebugEnabled(false, Log.VERBOSE);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    };

    /**
     * Skips startService when the static flag shows an instance already exists in this process.
     * Starting an already running service would deliver another onStartCommand to it.
     */
    public static void startCoreService(Context context) {
        if (!isRunning) {
            Intent intent = new Intent(context, CoreService.class);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        AppLogger.debug(TAG, "CoreService->onCreate");
        super.onCreate();
        isRunning = true;
        // The handler runs messages on the thread that owns the io looper, not on the main thread,
        // where the receiver is called.
        serviceHandler = new CommandHandler(LooperCenter.getInstance().getLooper("io"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(TriggerEvent.KeyEventImmediate.toString());
        filter.addAction(TriggerEvent.KeyEventDebug.toString());
        // Only senders holding DUMP (the system and the adb shell) reach these debug commands.
        registerReceiver(commandReceiver, filter, Manifest.permission.DUMP, null);
        // The watcher is registered last, after the handler and the receiver are in place.
        registerClipboardListener();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "CoreService->onDestroy");
        super.onDestroy();
        // Messages already queued on serviceHandler are not removed here, so a queued copy can
        // still run after this point.
        isRunning = false;
        unregisterClipboardListener();
        unregisterReceiver(commandReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.info(TAG, "CoreService->onStartCommand");
        // The flag is cleared before it is used, so one setting produces one foreground call. On
        // API levels from JELLY_BEAN_MR2 upward, VoidService is started first and then this
        // service enters the foreground with the same id.
        if (foregroundPending) {
            foregroundPending = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(1001, new Notification());
            } else {
                startService(new Intent(this, VoidService.class));
                startForeground(1001, new Notification());
            }
        }
        // The restart behaviour is whatever TrackedService returns.
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerClipboardListener() {
        // A fresh watcher is created on each registration and kept in a field, because removal
        // needs the same instance.
        clipboardWatcher = new ClipboardWatcher(this);
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipboardWatcher);
    }

    private void unregisterClipboardListener() {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Depends on clipboardWatcher having been set in onCreate. The listener is removed by
        // identity.
        clipboard.removePrimaryClipChangedListener(clipboardWatcher);
    }

    /**
     * Only the two known actions do anything. ActionOutputHtml posts a NotificationArg with code
     * 0, which that class documents as output html.
     */
    private void dispatchAction(ImmediateAction action) {
        if (action.equals(ImmediateAction.ActionCopyDB)) {
            // A null instance means the database was never set up, so the copy is skipped with an
            // error log.
            if (WinkDatabase.getInstance() == null) {
                AppLogger.error(TAG, "database helper not init, ignore it!");
            } else {
                copyDatabase(WinkDatabase.getInstance().getPath());
            }
        } else if (action.equals(ImmediateAction.ActionOutputHtml)) {
            NotificationCenter.getInstance().post(new NotificationArg(0));
        }
    }

    /**
     * An empty path or a missing source file does nothing except log. With WRITE_EXTERNAL_STORAGE
     * granted, the target is a fixed folder directly under external storage; otherwise it is
     * StorageHelper's root directory.
     */
    private void copyDatabase(String dbPath) {
        if (!TextUtils.isEmpty(dbPath)) {
            File srcDbFile = new File(dbPath);
            if (!srcDbFile.exists()) {
                AppLogger.error(TAG, "database file(%s) not exists!", dbPath);
            } else {
                File dstDir;
                File dstDbFile;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File sdcard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdcard, "GoTube");
                    if (!dir.exists()) {
                        // mkdir creates one level only; if it fails, the method returns without
                        // copying.
                        if (!dir.mkdir()) {
                            AppLogger.error(TAG, "DEBUGGER > failed to mkdir");
                            return;
                        }
                    }
                    dstDir = dir;
                } else {
                    dstDir = StorageHelper.getDirectory(DirType.root);
                    if (!dstDir.exists()) {
                        if (!dstDir.mkdir()) {
                            AppLogger.error(TAG, "DEBUGGER > failed to mkdir");
                            return;
                        }
                    }
                }
                dstDbFile = new File(dstDir, "wink_internal.db");
                // Any earlier copy is deleted first. The result of delete is ignored; the copy
                // result decides success.
                if (dstDbFile.exists()) {
                    dstDbFile.delete();
                }
                // The outcome is only logged; nothing is reported back to the sender of the
                // broadcast.
                boolean copied = FileUtils.copy(srcDbFile, dstDbFile);
                if (copied) {
                    AppLogger.print(TAG, "DEBUGGER > success to write copy db to %s", dstDbFile);
                } else {
                    AppLogger.print(TAG, "DEBUGGER > failed to write copy db to %s", dstDbFile);
                }
            }
        }
    }

    /**
     * An inner, non-static class so that handleMessage can call the service's dispatchAction; it
     * keeps a reference to the service.
     */
    private class CommandHandler extends Handler {

        /**
         * The only message code handled; any other what value falls through the switch and is
         * ignored.
         */
        public static final int HandleImmediate = 2;

        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HandleImmediate:
                    AppLogger.info(TAG, "CoreService immediately start action %s", msg.obj);
                    // obj must be an ImmediateAction. Both senders in commandReceiver put one
                    // there.
                    dispatchAction((ImmediateAction) msg.obj);
                    break;
            }
        }
    }
}
