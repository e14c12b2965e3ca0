/*
 * Turns a per-subscription connection catalog from the API into candidate endpoints and orders
 * them for connecting. load fetches the catalog and parse checks its timing and each resource
 * before building Candidate objects. A 404 yields a single fixed AWG candidate instead. select
 * then filters by protocol and country and sorts by preferred id, priority and a weighted random
 * score that it writes into each candidate.
 */
package cc.cysavia.vpn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionCatalog {
  /**
   * One connectable resource together with the subscription it belongs to; score is filled in by
   * select.
   */
  static final class Candidate {
    final String id;
    final String protocol;
    final String country;
    final int priority;
    final int weight;
    final String profilePath;
    final String profile;
    final JSONObject subscription;
    double score;

    Candidate(JSONObject value, JSONObject subscription) throws JSONException {
      id = value.getString("id");
      protocol = value.getString("protocol");
      country = value.getString("country");
      profilePath = value.getString("profilePath");
      // profile is optional and stays null when absent.
      profile = value.optString("profile", null);
      priority = value.getInt("priority");
      weight = value.getInt("weight");
      this.subscription = subscription;
    }
  }

  /**
   * Throws IOException unless the catalog has schema 1, belongs to the claims' subscription, was
   * not issued more than a minute ahead, and lives at most five minutes.
   */
  static List<Candidate> parse(JSONObject catalog, JSONObject claims, long now) throws Exception {
    String subscriptionId = claims.getString("id");
    if (catalog.getInt("schema") != 1
        || !subscriptionId.equals(catalog.getString("subscriptionId"))
        || catalog.getLong("issuedAt") > now + 60_000
        || catalog.getLong("expiresAt") <= now
        || catalog.getLong("expiresAt") <= catalog.getLong("issuedAt")
        || catalog.getLong("expiresAt") - catalog.getLong("issuedAt") > 5 * 60_000) {
      throw new IOException("Invalid catalog");
    }
    JSONArray resources = catalog.getJSONArray("resources");
    if (resources.length() > 32) throw new IOException("Catalog too large");
    Set<String> ids = new HashSet<>();
    List<Candidate> result = new ArrayList<>();
    for (int index = 0; index < resources.length(); index++) {
      JSONObject value = resources.getJSONObject(index);
      Candidate candidate = new Candidate(value, claims);
      // profilePath must sit under this subscription's device path and contain no query, fragment,
      // backslash, whitespace, percent sign or '..'; the getDouble checks reject fractional values
      // such as weight 2.5, which getInt would truncate to 2.
      if (!candidate.id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(candidate.id)
          || candidate.protocol.length() > 64 || !candidate.country.matches("[A-Z]{2}")
          || candidate.priority < 0 || candidate.priority > 1000
          || candidate.weight < 1 || candidate.weight > 10000
          || !candidate.profilePath.startsWith("/api/devices/" + subscriptionId + "/")
          || candidate.profilePath.matches(".*[?#\\\\\\s%].*")
          || candidate.profilePath.contains("..")
          || value.getDouble("priority") != candidate.priority
          || value.getDouble("weight") != candidate.weight)
        throw new IOException("Invalid resource");
      result.add(candidate);
    }
    return result;
  }

  static List<Candidate> load(JSONObject claims) throws Exception {
    String subscriptionId = claims.getString("id");
    try {
      String body = Api.request("/api/devices/" + subscriptionId + "/connections", false, 65536);
      return parse(new JSONObject(body), claims, System.currentTimeMillis());
    } catch (Api.HttpError error) {
      // Only a 404 falls back, to one AWG candidate that uses the single-profile path; other
      // errors propagate.
      if (error.status != 404) throw error;
      JSONObject value = new JSONObject().put("id", "awg-legacy").put("protocol", "awg")
        .put("country", "DE").put("priority", 100).put("weight", 100)
        .put("profilePath", "/api/devices/" + subscriptionId + "/profile");
      return List.of(new Candidate(value, claims));
    }
  }

  /**
   * An empty preferredId matches no id that parse or the fallback produces, so no candidate is
   * moved to the front.
   */
  static List<Candidate> select(List<Candidate> values, Set<String> protocols, String country,
      Random random) {
    return select(values, protocols, country, random, "");
  }

  static List<Candidate> select(List<Candidate> values, Set<String> protocols, String country,
      Random random, String preferredId) {
    List<Candidate> selected = new ArrayList<>();
    for (Candidate candidate : values) {
      if (!protocols.contains(candidate.protocol)) continue;
      if (country != null && !country.equals(candidate.country)) continue;
      // -ln(U)/weight gives smaller scores to larger weights: at equal priority, weights 1 and 3
      // put the weight-3 candidate first three times in four; MIN_VALUE keeps log away from zero.
      candidate.score = -Math.log(Math.max(Double.MIN_VALUE, random.nextDouble()))
        / candidate.weight;
      selected.add(candidate);
    }
    // false sorts before true, so the preferred id comes first, then lower priority values, then
    // lower scores.
    selected.sort(Comparator.comparing((Candidate value) -> !value.id.equals(preferredId))
      .thenComparingInt((value) -> value.priority)
      .thenComparingDouble((value) -> value.score));
    return selected;
  }
}
