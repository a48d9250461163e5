// Stand-in for Google Play services (not served by Maven Central): only the called members.
// The account chooser is the framework's AccountManager.newChooseAccountIntent.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

public class AccountPicker {

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return AccountManager.newChooseAccountIntent(options.selectedAccount, null,
                options.accountTypes.toArray(new String[0]), null, null, null, null);
    }

    public static class AccountChooserOptions {
        Account selectedAccount;
        List<String> accountTypes;

        public static class Builder {
            private final AccountChooserOptions options = new AccountChooserOptions();

            public Builder setSelectedAccount(Account account) {
                options.selectedAccount = account;
                return this;
            }

            public Builder setAllowableAccountsTypes(List<String> types) {
                options.accountTypes = types;
                return this;
            }

            public AccountChooserOptions build() {
                return options;
            }
        }
    }
}
