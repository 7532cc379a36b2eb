/*
 * Finds an existing account of the app's account type by name, and holds the type and token-type
 * strings used in the authenticator's intents.
 */
package br.com.renneto.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {
    public static final String ACCOUNT_TYPE = "tech.setti.relatos.ACCOUNT_user";
    public static final String AUTH_TOKEN_TYPE = "ACCOUNT_user";

    public static Account getAccount(Context context, String accountName) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager
                .getAccountsByType(AccountUtils.ACCOUNT_TYPE);
        for (Account account : accounts) {
            // The match ignores case and the first hit wins; null is returned when no account
            // matches.
            if (account.name.equalsIgnoreCase(accountName)) {
                return account;
            }
        }
        return null;
    }
}
