/*
 * Stores diagnostic reports as size-limited JSON files in one directory until they are delivered.
 * enqueue checks a one-day history in policy.json to drop repeats and cap volume before it writes
 * <id>.json. pending returns the reports that are still valid and deletes the rest, and failed and
 * delivered keep the retry backoff state in delivery.json. The synchronized methods all share the
 * directory, so their scans and rewrites never interleave.
 */
package cc.cysavia.vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticStore {
    /**
     * DEDUP is 3_600_000 / 4 = 900_000 ms, which is 15 minutes.
     */
    static final long DAY = 86_400_000L, TTL = 7 * DAY, DEDUP = 3_600_000L / 4;
    final File dir;

    DiagnosticStore(File dir) throws IOException {
        this.dir = dir; if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Diagnostics storage");
    }

    /**
     * Throws once the content would pass 16384 bytes, so an oversized file is never fully loaded
     * into memory.
     */
    static String read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048]; int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > 16384) throw new IOException("Diagnostic limit");
                output.write(chunk, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    void write(File target, JSONObject object) throws Exception {
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 16384) throw new IOException("Diagnostic limit");
        // If a crash leaves this .tmp file behind, pending removes it on its next scan.
        File temp = new File(dir, target.getName() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(bytes); output.getFD().sync(); }
            // Write to a temp file first, then move it into place atomically.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { temp.delete(); }
    }

    /**
     * Deletes leftover .tmp files and any report that is unreadable, older than TTL, more than a
     * minute in the future, or whose id differs from its file name. Names that do not match the
     * report pattern, such as policy.json and delivery.json, are skipped and left untouched.
     */
    synchronized List<File> pending(long now) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) {
            if (file.getName().endsWith(".tmp")) { file.delete(); continue; }
            if (!file.getName().matches("[a-f0-9-]{36}\\.json")) continue;
            try {
                JSONObject object = new JSONObject(read(file));
                long created = object.getLong("createdAt");
                if (created < now - TTL || created > now + 60_000 || !file.getName().equals(object.getString("id") + ".json")) file.delete();
                else result.add(file);
            } catch (Exception ignored) { file.delete(); }
        }
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /**
     * Example: if the same key was recorded at now - 10 minutes, this returns false. At now - 20
     * minutes the entry is kept and the report is allowed, unless 10 entries from the last day or
     * 10 pending reports already exist.
     */
    synchronized boolean enqueue(JSONObject payload, long now) throws Exception {
        JSONObject error = payload.getJSONObject("report").getJSONObject("error");
        String key = error.getString("code") + ":" + error.getString("stage") + ":" + error.getString("kind") + ":" + error.getInt("httpStatus");
        JSONArray fresh = new JSONArray();
        File policy = new File(dir, "policy.json");
        if (policy.exists()) {
            JSONArray old = new JSONObject(read(policy)).getJSONArray("history");
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                long at = item.getLong("at");
                if (at <= now - DAY) continue;
                if (item.getString("key").equals(key) && at > now - DEDUP) return false;
                fresh.put(item);
            }
        }
        if (fresh.length() >= 10 || pending(now).size() >= 10) return false;
        String id = payload.getString("id");
        // The id becomes a file name, so it must match the same pattern that pending accepts.
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Diagnostic id");
        fresh.put(new JSONObject().put("key", key).put("at", now));
        // Policy commits before the payload, so an interrupted enqueue can only lose a report.
        write(policy, new JSONObject().put("history", fresh));
        write(new File(dir, id + ".json"), payload);
        return true;
    }

    synchronized long retryAt() throws Exception {
        File file = new File(dir, "delivery.json"); return file.exists() ? new JSONObject(read(file)).getLong("retryAt") : 0;
    }
    /**
     * Example: with no file, retryAt becomes now + 60_000 and attempts becomes 1. attempts stays
     * capped at 5, so every later failure waits the last step, 21_600_000 ms.
     */
    synchronized void failed(long now) throws Exception {
        File file = new File(dir, "delivery.json");
        int attempts = file.exists() ? new JSONObject(read(file)).optInt("attempts") : 0;
        long[] steps = {60_000, 300_000, 900_000, 3_600_000, 21_600_000};
        write(file, new JSONObject().put("attempts", Math.min(attempts + 1, steps.length)).put("retryAt", now + steps[Math.min(attempts, steps.length - 1)]));
    }
    /**
     * delivery.json is always cleared, so the next failure restarts the backoff at the first step.
     */
    synchronized void delivered(File file) { if (file.getParentFile().equals(dir) && file.getName().matches("[a-f0-9-]{36}\\.json")) file.delete(); new File(dir, "delivery.json").delete(); }
}
