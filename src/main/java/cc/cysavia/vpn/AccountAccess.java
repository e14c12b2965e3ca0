/*
 * Returns account JSON from a cached loader when that works and otherwise from an online loader,
 * but lets an HTTP 401 or 403 from the cache propagate instead of falling back. It also checks
 * that an online body has a non-null user with email and publicId plus a subscriptions array,
 * returning the body unchanged.
 */
package cc.cysavia.vpn;

import java.io.IOException;

import org.json.JSONObject;

final class AccountAccess {
    interface Loader { JSONObject load() throws Exception; }

    /**
     * Uses online when cached is null, yields null, or throws anything but an HTTP 401 or
     * 403, which is rethrown.
     */
    static JSONObject account(Loader cached, Loader online) throws Exception {
        if (cached != null) {
            try {
                JSONObject account = cached.load();
                if (account != null) return account;
            } catch (Api.HttpError error) {
                // Other statuses, like any other exception from the cache, fall through to the
                // online loader.
                if (error.status == 401 || error.status == 403) throw error;
            } catch (Exception ignored) {
            }
        }
        return online.load();
    }

    /**
     * Throws IOException on a malformed body and otherwise returns the same object, so it can wrap
     * the online loader's result.
     */
    static JSONObject validateOnline(JSONObject body) throws Exception {
        if (!body.has("user") || body.isNull("user")
                || body.optJSONArray("subscriptions") == null) {
            throw new IOException("Invalid account response");
        }
        JSONObject user = body.getJSONObject("user");
        if (user.optString("email").isEmpty()
                || user.optString("publicId").isEmpty()) {
            throw new IOException("Invalid account user");
        }
        return body;
    }
}
