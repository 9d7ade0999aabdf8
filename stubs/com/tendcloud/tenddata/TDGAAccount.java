/*
 * Stand-in for the TalkingData game analytics account (an analytics service, not part of this
 * project): each change to an account is logged under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAAccount {
    private static final Map<String, TDGAAccount> accounts = new HashMap<>();

    public enum AccountType {
        ANONYMOUS,
        REGISTERED,
        TYPE1,
    }

    public enum Gender {
        UNKNOW,
        MALE,
        FEMALE,
    }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TDGAAccount account = accounts.get(accountId);
        if (account == null) {
            account = new TDGAAccount(accountId);
            accounts.put(accountId, account);
        }
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return account;
    }

    public void setAccountName(String name) {
        set("name", name);
    }

    public void setAccountType(AccountType type) {
        set("type", type);
    }

    public void setLevel(int level) {
        set("level", level);
    }

    public void setGender(Gender gender) {
        set("gender", gender);
    }

    public void setAge(int age) {
        set("age", age);
    }

    public void setGameServer(String server) {
        set("server", server);
    }

    /**
     * Only logs the field and value; unlike the TalkingData SDK, which reports account data to its
     * service, this stub stores and sends nothing.
     */
    private void set(String field, Object value) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " " + field + "=" + value);
    }
}
