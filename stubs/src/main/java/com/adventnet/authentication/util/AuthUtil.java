// Stand-in for outside code: the host's sign-in helpers, written from the project's callers.
package com.adventnet.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** The credential bound to the current thread, role ids and password digests. */
public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** Binds the credential to the calling thread; null unbinds it. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** A read-only copy of the writable credential. */
    public static Credential transform(WritableCredential credential) {
        return new Credential(credential) {
        };
    }

    /** ROLE_ID of the AaaRole row with this NAME, or null when there is none. */
    public static Long getRoleId(String roleName) throws DataAccessException {
        DataObject roles = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0));
        if (!roles.containsTable("AaaRole")) {
            return null;
        }
        return ((Number) roles.getFirstRow("AaaRole").get("ROLE_ID")).longValue();
    }

    /** One-way digest: SHA-256 of salt + text, as lower-case hex. */
    public static String getEncryptedPassword(String text, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
