/*
 * Tests Online records in memory against optional filters; accept returns false as soon as one
 * filter that is set fails, and true when all pass or none are set.
 */
package com.welribex.usersystem.condition;

import com.welribex.framework.dao.util.PredicateCondition;
import com.welribex.usersystem.domain.Online;

import org.apache.commons.lang3.StringUtils;

public class OnlineCondition extends PredicateCondition<Online> {

    private String keyword;

    private Boolean signIn;

    private String userId;
    private String personId;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getSignIn() {
        return signIn;
    }

    public void setSignIn(Boolean signIn) {
        this.signIn = signIn;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public boolean accept(Online online) {

        // Case-sensitive substring search over userName, nickName and pinyin. The empty branches
        // mean a match in any one field lets the record go on to the next check, and
        // StringUtils.contains treats a null field as no match.
        if (StringUtils.isNotBlank(keyword)) {
            if (StringUtils.contains(online.getUserName(), keyword)) {
            } else if (StringUtils.contains(online.getNickName(), keyword)) {

            } else if (StringUtils.contains(online.getPinyin(), keyword)) {
            } else {
                return false;
            }

        }
        // Tri-state: null ignores sign-in, true keeps only signed-in records, false keeps only
        // records that are not signed in.
        if (signIn != null) {
            if (signIn && !online.isSignIn()) {
                return false;
            } else if (!signIn && online.isSignIn()) {
                return false;
            }
        }
        // StringUtils.equals is null-safe, so when the filter is set, a record with a null userId
        // or personId fails instead of throwing.
        if (StringUtils.isNotBlank(userId)) {
            if (!StringUtils.equals(userId, online.getUserId())) {
                return false;
            }
        }
        if (StringUtils.isNotBlank(personId)) {
            if (!StringUtils.equals(personId, online.getPersonId())) {
                return false;
            }
        }
        return true;
    }
}
