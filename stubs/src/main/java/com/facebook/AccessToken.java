// Stand-in for the Facebook SDK's access token: the signed-in user's permissions and when they expire.
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(Collection<String> permissions, Date expires) {
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only stores the token in a static field; the Facebook SDK's setter also caches the new token
     * and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
