/*
 * Stand-in for the Naver login SDK (com.navercorp.nid), which no registry serves: only the members
 * the app calls. The profile API's answer: the account's id.
 */
package com.navercorp.nid.profile.data;

public final class NidProfileResponse {
    private final Profile profile;

    public NidProfileResponse(String id) {
        this.profile = new Profile(id);
    }

    public Profile getProfile() {
        return profile;
    }

    public static final class Profile {
        private final String id;

        Profile(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
