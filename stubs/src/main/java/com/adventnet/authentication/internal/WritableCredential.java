// Stand-in for outside code: the host's editable credential, written from the project's callers.
package com.adventnet.authentication.internal;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.adventnet.authentication.Credential;

/** A credential whose fields and roles can be set before AuthUtil.transform makes it read-only. */
public class WritableCredential extends Credential {

    private String countryCode = "";
    private String langCode = "";

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLoginId(long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setTimeZone(String timeZoneId) {
        this.userTimeZone = TimeZone.getTimeZone(timeZoneId);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode == null ? "" : countryCode;
        this.userLocale = new Locale(langCode, this.countryCode);
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode == null ? "" : langCode;
        this.userLocale = new Locale(this.langCode, countryCode);
    }

    /** Adds the roles not held yet; a null list adds nothing. */
    public void addRoles(List<String> newRoles) {
        if (newRoles != null) {
            for (String role : newRoles) {
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
        }
    }

    public void removeRole(String role) {
        roles.remove(role);
    }

    public void removeRoles(List<String> oldRoles) {
        if (oldRoles != null) {
            roles.removeAll(oldRoles);
        }
    }
}
