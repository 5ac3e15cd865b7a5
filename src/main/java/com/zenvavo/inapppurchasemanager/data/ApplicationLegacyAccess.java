package com.zenvavo.inapppurchasemanager.data;

import java.io.Serializable;

/**
 * Access granted to a user who bought the app before subscriptions, by the email it was bought
 * with.
 */
public class ApplicationLegacyAccess implements Serializable {
    private final String email;

    public ApplicationLegacyAccess(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
