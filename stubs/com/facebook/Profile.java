// Stand-in for the Facebook SDK's signed-in profile. No one signs in to Facebook here, so there is
// no current profile unless a test sets one with setCurrentProfile (the SDK's own setter) before it
// answers a login with RESULT_OK; LoginManager.logOut clears it.
package com.facebook;

public final class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    /**
     * The SDK's constructor also takes first, middle and last names and a link.
     */
    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
