/*
 * Supplies the Cocos2dx patch download service with this app's settings through one shared
 * registration. The registration names this service, the activity to open, the small icon, the
 * local-push channel, the title strings, three notification ids, and foreground and multi-window
 * checks read from BaseActivity. getPatchDownloadRegistration returns that registration, and
 * scheduleLegacyCompletionReminder turns a reminder into a delayed local push through
 * LocalPushBridge.
 */
package kr.ixralio.ssr;

import kr.ixralio.ssrdev.R;

import org.cocos2dx.lib.Cocos2dxPatchDownloadController;
import org.cocos2dx.lib.Cocos2dxPatchDownloadService;

public class DownloadService extends Cocos2dxPatchDownloadService {
    /**
     * Id 7002 is used only for the legacy reminder push, while 7003 to 7005 go into the
     * registration below. PushLocal tags work by id, so every push sharing one id is cancelled
     * together.
     */
    public static final int DOWNLOADDONE_PUSH_ID = 7002;
    public static final int APPROVAL_PUSH_ID = 7003;
    public static final int ERROR_PUSH_ID = 7004;
    public static final int COMPLETION_PUSH_ID = 7005;
    /**
     * Built once at class load and returned on every call, so all callers get the same instance.
     */
    static final Cocos2dxPatchDownloadController.Registration PATCH_DOWNLOAD =
            new Cocos2dxPatchDownloadController.Registration(
                    DownloadService.class,
                    SuperActivity.class,
                    R.drawable.ic_small,
                    LocalPushBridge.NOTIFICATION_CHANNEL_ID,
                    "SSR",
                    "10001.patch_complete",
                    APPROVAL_PUSH_ID,
                    ERROR_PUSH_ID,
                    COMPLETION_PUSH_ID,
                    new Cocos2dxPatchDownloadController.AppState() {
                        @Override
                        public boolean isForeground() {
                            return BaseActivity.isActivityForeground();
                        }

                        @Override
                        public boolean isMultiWindowMode() {
                            return BaseActivity.isMultiWindowMode();
                        }
                    });

    @Override
    protected Cocos2dxPatchDownloadController.Registration getPatchDownloadRegistration() {
        return PATCH_DOWNLOAD;
    }

    @Override
    protected void scheduleLegacyCompletionReminder(int delaySeconds, String title) {
        // The caller's title is shown as the message text. Id 7002 becomes the WorkManager tag in
        // PushLocal.addPush, so cancelling tag "7002" drops every pending reminder, and
        // delaySeconds passes through unchanged as the delay.
        LocalPushBridge.addPush(
                DOWNLOADDONE_PUSH_ID,
                delaySeconds,
                "",     // 제목은 공백 처리
                title,
                ""
                );
    }
}
