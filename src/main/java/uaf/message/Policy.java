/*
 * Lists the authenticators a server will accept and looks one up by AAID. find scans the
 * alternative sets in order and stops at the first criteria whose aaid array contains the value,
 * so an AAID named in several sets yields the earliest one.
 */
package uaf.message;

/**
 * UAF policy: accepted holds alternatives of criteria sets; a criteria names AAIDs and optionally
 * the key IDs accepted for them.
 */
public class Policy {
    public MatchCriteria[][] accepted;

    public static class MatchCriteria {
        public String[] aaid;
        public String[] keyIDs;
    }

    /**
     * Returns the first accepted criteria naming aaid, or null when the policy rejects it.
     */
    public MatchCriteria find(String aaid) {
        // A policy with no accepted sets accepts nothing, and reports it with null just like an
        // unmatched AAID.
        if (accepted == null) {
            return null;
        }
        for (MatchCriteria[] set : accepted) {
            for (MatchCriteria criteria : set) {
                // Criteria without an aaid array are skipped, and keyIDs take no part in the
                // match.
                if (criteria.aaid != null && java.util.Arrays.asList(criteria.aaid).contains(aaid)) {
                    return criteria;
                }
            }
        }
        return null;
    }
}
