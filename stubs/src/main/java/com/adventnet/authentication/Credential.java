// Stand-in for outside code: the host's sign-in credential of a user, written from the project's callers.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Who is signed in: user, login and account ids, names, time zone, locale and roles. */
public class Credential {

    protected long userId;
    protected long loginId;
    protected long accountId;
    protected String loginName;
    protected String serviceName;
    protected String domainName;
    protected TimeZone userTimeZone;
    protected Locale userLocale;
    protected List<String> roles = new ArrayList<>();

    public Credential() {
    }

    /** A read-only copy of another credential (AuthUtil.transform). */
    protected Credential(Credential other) {
        userId = other.userId;
        loginId = other.loginId;
        accountId = other.accountId;
        loginName = other.loginName;
        serviceName = other.serviceName;
        domainName = other.domainName;
        userTimeZone = other.userTimeZone;
        userLocale = other.userLocale;
        roles = Collections.unmodifiableList(new ArrayList<>(other.roles));
    }

    public long getUserId() {
        return userId;
    }

    public long getLoginId() {
        return loginId;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public TimeZone getUserTimeZone() {
        return userTimeZone;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    public List<String> getRoles() {
        return roles;
    }

    /** True when no user is set in this credential. */
    public boolean isEmpty() {
        return userId == 0 && loginName == null;
    }
}
