package org.cocos2dx.lib;

/**
 * Normalizes the patch status APIs exposed by SSRA and legacy patch managers.
 * 统一 SSRA 与 legacy patch manager 暴露的下载状态读数。
 * <p>
 * SSRA's status may carry a step suffix after a dot; its rate is capped below
 * 1.0 until the status is complete or finalizing. For the legacy engine the
 * rate is extraction progress when extraction totals are published, and
 * download progress otherwise.
 */
public final class PatchDownloadStatus {
    public final String status;
    public final long completeBytes;
    public final long totalBytes;
    public final double rate;
    private final boolean ssra;
    private final boolean finalizing;

    private PatchDownloadStatus(String status, long complete, long total,
                                boolean ssra, boolean finalizing) {
        this.status = status == null ? "" : status;
        this.completeBytes = complete;
        // A non-positive total becomes 1, so the rate never divides by zero. For example, 0/0
        // gives 0.0.
        this.totalBytes = total > 0 ? total : 1;
        this.ssra = ssra;
        // Finalizing counts only for SSRA with the status exactly "downloading", with no suffix.
        this.finalizing = ssra && this.status.equals("downloading") && finalizing;
        double value = (double) this.completeBytes / this.totalBytes;
        if (ssra) {
            // Capped until complete. For example, 995/1000 and 1000/1000 both give 0.99, and a
            // negative count gives 0.0.
            value = statusHead().equals("complete") || this.finalizing ? 1.0
                    : Math.max(0.0, Math.min(0.99, value));
        }
        rate = value;
    }

    public boolean isDownloading() {
        if (ssra) {
            String head = statusHead();
            return !head.isEmpty() && !head.equals("complete") &&
                    !head.equals("cancel") && !head.equals("error");
        }
        // The legacy engine treats ask_download as still downloading.
        return status.equals("downloading") || status.equals("ask_download");
    }

    public boolean isComplete() {
        return ssra ? statusHead().equals("complete") :
                (status.equals("complete") || rate >= 1.0);
    }

    public boolean isSsra() {
        return ssra;
    }

    /** True for an SSRA download whose finalizing flag is set. */
    public boolean isFinalizing() {
        return finalizing;
    }

    public boolean isWaitingForApproval() {
        // Exact match, so a suffixed ask_download status is not treated as waiting.
        return ssra && status.equals("ask_download");
    }

    /** SSRA error statuses may carry a suffix, e.g. {@code error.<step>}. */
    public boolean isError() {
        return ssra && statusHead().equals("error");
    }

    public boolean needsBackgroundService() {
        if (!ssra) return status.equals("downloading");
        // SSRA also keeps the foreground service through its migration and verification phases.
        String head = statusHead();
        return head.equals("downloading") || head.equals("migrating") ||
                head.equals("verifying") || head.equals("verifying_files");
    }

    private String statusHead() {
        int separator = status.indexOf('.');
        return separator < 0 ? status : status.substring(0, separator);
    }

    /** Reads the current patch state from the engine environment. */
    public static PatchDownloadStatus snapshot() {
        String status = Cocos2dxActivity.getenv("patch.status", "");
        String kind = Cocos2dxActivity.getenv("patch.engine.kind", "");
        // patch.engine is read only when patch.engine.kind is empty.
        if (kind.isEmpty()) kind = Cocos2dxActivity.getenv("patch.engine", "");
        boolean ssra = kind.equalsIgnoreCase("ssra");
        long total = parseLong(Cocos2dxActivity.getenv("patch.extract_total", "0"));
        long complete;
        // SSRA always uses the download counters. Legacy uses the extraction counters when
        // extract_total is positive, with extract_total as the total.
        if (ssra || total <= 0) {
            complete = parseLong(Cocos2dxActivity.getenv("patch.download_complete", "0"));
            total = parseLong(Cocos2dxActivity.getenv("patch.download_total", "1"));
        } else {
            complete = parseLong(Cocos2dxActivity.getenv("patch.extract_complete", "0"));
        }
        boolean finalizing = Boolean.parseBoolean(
            Cocos2dxActivity.getenv("patch.download.finalizing", "false"));
        return new PatchDownloadStatus(status, complete, total, ssra, finalizing);
    }

    private static long parseLong(String value) {
        // Unparsable values read as 0, and the constructor then turns a 0 total into 1.
        try { return Long.parseLong(value); } catch (NumberFormatException e) { return 0; }
    }
}
