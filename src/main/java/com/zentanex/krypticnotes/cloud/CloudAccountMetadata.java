/*
 * Immutable holder of an account's name, email and country, set once in the constructor and read
 * through getters; nulls are stored as given.
 */
package com.zentanex.krypticnotes.cloud;

/**
 * Backend-neutral description of the connected cloud account.
 */
public class CloudAccountMetadata {
    private final String name;
    private final String email;
    private final String country;

    public CloudAccountMetadata(String name, String email, String country) {
        this.name = name;
        this.email = email;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }
}
